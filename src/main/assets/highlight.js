/*
 * Record pages: highlightWords(s) marks every occurrence of the words of s (case ignored) in
 * the page body with <span class="highlight"> and scrolls to the first one; used for the text a
 * search opened the record with.
 */
function ubEscapeRegExp(s) {
	return s.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
}

function highlightWords(s) {
	if (!s || !document.body) return;
	var words = s.split(/\s+/).filter(function (w) { return w.length > 0; }).map(ubEscapeRegExp);
	if (words.length === 0) return;
	var re = new RegExp('(' + words.join('|') + ')', 'gi');
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	var nodes = [];
	while (walker.nextNode()) {
		var p = walker.currentNode.parentNode;
		if (p && p.nodeName !== 'SCRIPT' && p.nodeName !== 'STYLE' && re.test(walker.currentNode.nodeValue))
			nodes.push(walker.currentNode);
		re.lastIndex = 0;
	}
	var first = null;
	nodes.forEach(function (node) {
		var frag = document.createDocumentFragment();
		var text = node.nodeValue, last = 0, m;
		re.lastIndex = 0;
		while ((m = re.exec(text)) !== null) {
			frag.appendChild(document.createTextNode(text.substring(last, m.index)));
			var span = document.createElement('span');
			span.className = 'highlight';
			span.appendChild(document.createTextNode(m[0]));
			frag.appendChild(span);
			if (!first) first = span;
			last = m.index + m[0].length;
		}
		frag.appendChild(document.createTextNode(text.substring(last)));
		node.parentNode.replaceChild(frag, node);
	});
	if (first && first.scrollIntoView) first.scrollIntoView();
}
