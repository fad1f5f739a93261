/* Answers the exam pages' calls: Guess.verify(display), Guess.reselect(ans, display) and
   Guess.showCorrectAnswers(ans). A question page holds <div id="q" data-answer="X"> with radio
   inputs name="choice" and a <div id="feedback">. */
var Guess = {
	answer: function() { return document.getElementById('q').getAttribute('data-answer'); },
	chosen: function() {
		var r = document.getElementsByName('choice');
		for (var i = 0; i < r.length; i++) if (r[i].checked) return r[i].value;
		return '';
	},
	verify: function(display) {
		var choice = Guess.chosen();
		var correct = choice != '' && choice == Guess.answer();
		var message = choice == '' ? '' : (correct ? 'Correct.' : 'Incorrect: the answer is ' + Guess.answer() + '.');
		document.getElementById('feedback').innerHTML = display ? message : '';
		return {choice: choice, correct: correct ? 'true' : 'false', message: message};
	},
	reselect: function(ans, display) {
		var r = document.getElementsByName('choice');
		for (var i = 0; i < r.length; i++) r[i].checked = (r[i].value == ans);
		return Guess.verify(display);
	},
	showCorrectAnswers: function(ans) {
		var r = document.getElementsByName('choice');
		for (var i = 0; i < r.length; i++)
			if (r[i].value == Guess.answer()) r[i].parentNode.style.fontWeight = 'bold';
	}
};
