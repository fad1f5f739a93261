/*
 * Record pages: reports the section being read. Sections start at the anchors
 * <a id="pageN">; when the top of the window passes into another section the page alerts
 * {"sectionindex":"N"}, which the app reads (RecordWebChromeClient) to mark the section in
 * its Sections list.
 */
var ubCurrentSection = null;

function ubSectionAtTop() {
	var anchors = document.querySelectorAll('a[id^="page"]');
	var top = window.pageYOffset || document.documentElement.scrollTop || 0;
	var found = null;
	for (var i = 0; i < anchors.length; i++) {
		var a = anchors[i];
		var y = a.getBoundingClientRect().top + top;
		if (y <= top + 10 || found === null)
			found = a.id.substring(4);
		if (y > top + 10)
			break;
	}
	return found;
}

function ubReportSection() {
	var s = ubSectionAtTop();
	if (s !== null && s !== ubCurrentSection) {
		ubCurrentSection = s;
		alert(JSON.stringify({"sectionindex": s}));
	}
}

function pageScrollListener() {
	var timer = null;
	window.onscroll = function () {
		if (timer) clearTimeout(timer);
		timer = setTimeout(ubReportSection, 150);
	};
	ubReportSection();
}
