/*
 * Record pages: the reader's notes. A note is a highlighted run of text: it is found by the
 * first characters of the text (startLocation, as the note keeps it) and its length. Each
 * highlight is a link note://edit?noteid=ID that opens the note.
 */
function ubTextNodes() {
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	var nodes = [];
	while (walker.nextNode()) {
		var p = walker.currentNode.parentNode;
		if (p && p.nodeName !== 'SCRIPT' && p.nodeName !== 'STYLE')
			nodes.push(walker.currentNode);
	}
	return nodes;
}

/* Highlights len characters from the first place the text start is found. */
function androidHighlight(id, start, len, color) {
	if (!start || !document.body) return false;
	var nodes = ubTextNodes();
	var all = '', offsets = [];
	for (var i = 0; i < nodes.length; i++) {
		offsets.push(all.length);
		all += nodes[i].nodeValue;
	}
	var from = all.indexOf(start);
	if (from < 0) return false;
	var to = from + Math.max(parseInt(len, 10) || start.length, 1);
	for (var j = nodes.length - 1; j >= 0; j--) {
		var nStart = offsets[j], nEnd = nStart + nodes[j].nodeValue.length;
		if (nEnd <= from || nStart >= to) continue;
		var node = nodes[j];
		var a = Math.max(from, nStart) - nStart, b = Math.min(to, nEnd) - nStart;
		var text = node.nodeValue;
		var link = document.createElement('a');
		link.className = 'ubnote ubnote-' + color;
		link.setAttribute('data-noteid', id);
		link.href = 'note://edit?noteid=' + id;
		link.appendChild(document.createTextNode(text.substring(a, b)));
		var frag = document.createDocumentFragment();
		if (a > 0) frag.appendChild(document.createTextNode(text.substring(0, a)));
		frag.appendChild(link);
		if (b < text.length) frag.appendChild(document.createTextNode(text.substring(b)));
		node.parentNode.replaceChild(frag, node);
	}
	return true;
}

function androidChangeColor(id, color) {
	var links = document.querySelectorAll('a.ubnote[data-noteid="' + id + '"]');
	for (var i = 0; i < links.length; i++)
		links[i].className = 'ubnote ubnote-' + color;
}

function androidUnHighlight(id) {
	var links = document.querySelectorAll('a.ubnote[data-noteid="' + id + '"]');
	for (var i = 0; i < links.length; i++) {
		var l = links[i];
		l.parentNode.replaceChild(document.createTextNode(l.textContent), l);
	}
	if (document.body.normalize) document.body.normalize();
}

function unHighlightAllNotes() {
	var links = document.querySelectorAll('a.ubnote');
	for (var i = 0; i < links.length; i++)
		links[i].parentNode.replaceChild(document.createTextNode(links[i].textContent), links[i]);
	if (document.body && document.body.normalize) document.body.normalize();
}

function ubField(o, names) {
	for (var i = 0; i < names.length; i++)
		if (o[names[i]] !== undefined && o[names[i]] !== null) return o[names[i]];
	return null;
}

/* json: the record's notes, an array of objects (id, startLocation, length, color). */
function listNotes(json) {
	var notes;
	try { notes = JSON.parse(json); } catch (e) { return; }
	if (!notes || !notes.length) return;
	for (var i = 0; i < notes.length; i++) {
		var n = notes[i];
		androidHighlight(ubField(n, ['id', 'noteid', 'dbid', '_id']),
			ubField(n, ['startLocation', 'start_location', 'start', 'text']),
			ubField(n, ['length', 'len']), ubField(n, ['color']) || 'yellow');
	}
}
