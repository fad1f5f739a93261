/*
 * Android side of the notes scripts: a "taphold" event (a touch held 750 ms or longer, reported
 * when it ends, so a selection made by the hold is in place) for $(...).taphold(handler). Where
 * this script runs before jQuery is on the page, listNotes() installs it later.
 */
function notesInstallTaphold() {
	var $ = window.jQuery;
	if (!$ || $.fn.taphold) {
		return;
	}
	$.fn.taphold = function (handler) {
		return this.each(function () {
			var downAt = 0;
			$(this).on('touchstart', function () {
				downAt = new Date().getTime();
			}).on('touchend', function (event) {
				if (downAt && new Date().getTime() - downAt >= 750) {
					handler.call(this, event);
				}
				downAt = 0;
			});
		});
	};
}

notesInstallTaphold();
