/*
 * Notes in a record or citation page. Each note marks the page text that starts with its
 * startLocation (the first characters of the selection it was made on) and runs for its length;
 * the marked text links to note://note?noteid=<id>, and its first part has the anchor id
 * note-<id>.
 */
var NOTE_COLORS = { pink: '#F8BBD0', green: '#C8E6C9', yellow: '#FFF59D', blue: '#B3E5FC' };

function notesTextNodes() {
	var nodes = [];
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, {
		acceptNode: function (n) {
			var p = n.parentNode.nodeName;
			return (p === 'SCRIPT' || p === 'STYLE') ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT;
		}
	}, false);
	while (walker.nextNode()) {
		nodes.push(walker.currentNode);
	}
	return nodes;
}

function androidHighlight(id, startLocation, length, color) {
	if (!document.body || !startLocation) {
		return false;
	}
	var nodes = notesTextNodes(), starts = [], all = '';
	for (var i = 0; i < nodes.length; i++) {
		starts.push(all.length);
		all += nodes[i].nodeValue;
	}
	var from = all.indexOf(startLocation);
	if (from < 0) {
		return false;
	}
	var to = from + Math.max(length, 1), first = true;
	for (var j = 0; j < nodes.length; j++) {
		var start = starts[j], end = start + nodes[j].nodeValue.length;
		if (end <= from || start >= to) {
			continue;
		}
		var node = nodes[j], s = Math.max(from, start) - start, e = Math.min(to, end) - start;
		if (s > 0) {
			node = node.splitText(s);
		}
		if (e - s < node.nodeValue.length) {
			node.splitText(e - s);
		}
		var a = document.createElement('a');
		a.href = 'note://note?noteid=' + id;
		a.className = 'ubnote';
		a.setAttribute('data-noteid', id);
		a.style.backgroundColor = NOTE_COLORS[color] || NOTE_COLORS.yellow;
		a.style.color = 'inherit';
		a.style.textDecoration = 'none';
		if (first) {
			a.id = 'note-' + id;
			first = false;
		}
		node.parentNode.insertBefore(a, node);
		a.appendChild(node);
	}
	return true;
}

function notesMarks(id) {
	var all = document.getElementsByTagName('a'), marks = [];
	for (var i = 0; i < all.length; i++) {
		if (all[i].className === 'ubnote' && (id === undefined || all[i].getAttribute('data-noteid') == id)) {
			marks.push(all[i]);
		}
	}
	return marks;
}

function androidUnHighlight(id) {
	var marks = notesMarks(id);
	for (var i = 0; i < marks.length; i++) {
		var a = marks[i], parent = a.parentNode;
		while (a.firstChild) {
			parent.insertBefore(a.firstChild, a);
		}
		parent.removeChild(a);
		parent.normalize();
	}
}

function unHighlightAllNotes() {
	androidUnHighlight(undefined);
}

function androidChangeColor(id, color) {
	var marks = notesMarks(id);
	for (var i = 0; i < marks.length; i++) {
		marks[i].style.backgroundColor = NOTE_COLORS[color] || NOTE_COLORS.yellow;
	}
}

/* notes: a JSON array (or its text) of {id, startLocation, length, note, color} */
function listNotes(notes) {
	if (window.notesInstallTaphold) {
		notesInstallTaphold();
	}
	if (typeof notes === 'string') {
		notes = notes.length ? JSON.parse(notes) : [];
	}
	for (var i = 0; i < notes.length; i++) {
		androidHighlight(notes[i].id, notes[i].startLocation, notes[i].length, notes[i].color);
	}
}

/* The selection: its first max characters as text, and its whole length. */
function getHTMLOfSelection(max) {
	var sel = window.getSelection ? window.getSelection().toString() : '';
	return { text: sel.substring(0, max), length: sel.length };
}
