/*
 * Record pages: the text the reader selected, for the selection menu (copy, note, full-text
 * search, Glimpse). Results go to the app as alerts: "ubcopy:", "ubnote:", "ubglimpse:" with
 * JSON, "fts:" with the text.
 */
function ubSelectionText() {
	var sel = window.getSelection ? window.getSelection() : null;
	return sel ? sel.toString() : '';
}

/* The start of the selection (at most n characters, how a note finds its place) and its length. */
function getHTMLOfSelection(n) {
	var s = ubSelectionText();
	return {"text": s.length > n ? s.substring(0, n) : s, "length": s.length};
}

function getTextForCopying() {
	return {"text": ubSelectionText()};
}

function ubNoteSelection() {
	alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)));
}

function ubCopySelection() {
	alert('ubcopy:' + JSON.stringify(getTextForCopying()));
}

function ubGlimpseSelection() {
	var s = ubSelectionText();
	alert('ubglimpse:' + JSON.stringify({"text": s, "length": s.length}));
}

function ubSearchSelection() {
	alert('fts:' + ubSelectionText());
}

/* A long press on the page (taphold) when no jQuery plug-in provides one. */
if (window.jQuery && !jQuery.fn.taphold) {
	jQuery.fn.taphold = function (fn) {
		return this.each(function () {
			var el = this, timer = null;
			el.addEventListener('touchstart', function (e) {
				timer = setTimeout(function () { timer = null; fn.call(el, e); }, 750);
			});
			var cancel = function () { if (timer) { clearTimeout(timer); timer = null; } };
			el.addEventListener('touchend', cancel);
			el.addEventListener('touchmove', cancel);
		});
	};
}
