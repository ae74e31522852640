/*
 * Runs a quiz for one point of interest (POI). It looks up the quiz for the POI id passed in the
 * intent, loads its questions through the content resolver, and shows them one at a time, with the
 * answer options in a single-choice list. The OK button scores the selected option and moves to
 * the next question. After the last question, a dialog shows the score and logs it with the POI
 * id. mCurrentQuizIndex and mNumberOfRightAnswers are the state that the click listener and
 * ShowNextQuestion share.
 */
package dk.oblarel.sydfyn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.userdata.UserDataDAL;

import java.util.ArrayList;
import java.util.List;

import models.AnswerOption;
import models.Question;
import models.Quiz;

public class QuizActivity extends DNatureBaseActivity {
	private NatureContentProviderHelper mHelper;
	private ListView mAnswers = null;
	private TextView mQuestionView = null;
	private List<Question> mQuestions = null;
	/**
	 * Index into mQuestions of the question on screen; it reaches mQuestions.size() once every
	 * question is answered.
	 */
	private int mCurrentQuizIndex = 0;
	private int mNumberOfRightAnswers = 0;
	private Quiz mQuiz = null;
	private UserDataDAL m_userData = null;
	private int mPoiId;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quiz);

		mHelper = new NatureContentProviderHelper(this);
		mQuestionView = (TextView) findViewById(R.id.quiz_questionView);
		mAnswers = (ListView) findViewById(R.id.quiz_answers_listView);
		// Single choice mode lets getCheckedItemPosition report the one selected option that
		// AnswerClickListener scores.
		mAnswers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Get the poi id
		Intent i = getIntent();
		// Falls back to 0 when the extra is absent.
		mPoiId = i.getIntExtra("PoiId", 0);

		// OK button
		Button okButton = (Button) findViewById(R.id.quiz_okButton);
		okButton.setOnClickListener(new AnswerClickListener());

		// Quiz
		Uri quizUri = mHelper.QUIZBYPOIID.buildUpon()
				.appendPath(Integer.toString(mPoiId)).build();
		Cursor c = getContentResolver().query(quizUri,
				mHelper.QUIZBYPOIID_PROJECTION, null, null, null);

		// Only check first quiz, as there should be only one
		if (c.moveToFirst()) {
			mQuiz = Quiz.fromDb(c);
			m_userData = new UserDataDAL(this);
			// Set title
			String questionTitle = mHelper.getLocalizedStringById(mQuiz
					.getNameTextId());
			setTitle(questionTitle);

			// Get all questions
			Uri questionUri = mHelper.QUESTIONBYQUIZID.buildUpon()
					.appendPath(Integer.toString(mQuiz.getId())).build();
			Cursor cQuestions = getContentResolver().query(questionUri,
					mHelper.QUESTIONBYQUIZID_PROJECTION, null, null, null);
			
			mQuestions = new ArrayList<Question>();

			while (cQuestions.moveToNext()) {
				Question q = Question.fromDb(cQuestions);
				mQuestions.add(q);
			}
			cQuestions.close();
		}
		c.close();
		// A POI without a quiz has nothing to ask and nothing to log.
		if (mQuestions == null) {
			finish();
			return;
		}
		ShowNextQuestion();
	}

	private void ShowNextQuestion() {
		// For example, with three questions the index becomes 3 after the third answer, so this
		// branch shows the score.
		if (mCurrentQuizIndex >= mQuestions.size()) {
			// Show result
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						// Quiz is over, so store the result and exit

						public void onClick(DialogInterface dialog, int which) {
							// Log the number of right answers, and close the activity
							m_userData.quizLog(mPoiId,
									mNumberOfRightAnswers);
							finish();
						}
					});
			// With back-cancel disabled, the OK button is the only way out, and it logs the result
			// before closing.
			alertBuilder.setCancelable(false);
			alertBuilder.setTitle(R.string.dnature_app_name);
			String correctAnswers = getResources().getString(
					R.string.QuizCorrectAnswersText);
			correctAnswers = String.format(correctAnswers, mNumberOfRightAnswers);
			alertBuilder.setMessage(correctAnswers);
			// Skips showing the dialog when the activity is already closing.
			if (!isFinishing()) {
				alertBuilder.create().show();
			}
		} else {
			// Show next question
			final Question q = mQuestions.get(mCurrentQuizIndex);
			final ArrayList<AnswerOption> answers;

			mQuestionView.setText(mHelper.getLocalizedStringById(q.getTextId()));
			// Get all answers
			String[] answerColumns = { "Id",
					"QuestionId",
					"TextId",
					"RightAnswer", };

			Uri answersUri = mHelper.ANSWERSBYQUESTIONID.buildUpon()
					.appendPath(Integer.toString(q.getId())).build();
			Cursor c = getContentResolver().query(answersUri, answerColumns,
					null, null, null);

			answers = new ArrayList<AnswerOption>();

			while (c.moveToNext()) {
				AnswerOption ao = AnswerOption.fromDb(c);
				answers.add(ao);
			}
			c.close();
			

			// A new adapter per question replaces the previous options, and its items are
			// AnswerOption objects, so the listener can cast getItem back. getView puts the
			// localized answer text into text1 in place of the default toString text.
			mAnswers.setAdapter(new ArrayAdapter<AnswerOption>(this,
					R.layout.quiz_answer_option, answers) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					AnswerOption answer = answers.get(position);
					TextView text = (TextView) v
							.findViewById(android.R.id.text1);
					text.setText(mHelper.getLocalizedStringById(answer
							.getTextId()));
					return v;
				}
			});
		}
	}

	private class AnswerClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Goto next question - check answer
			if (mAnswers.getCheckedItemPosition() != ListView.INVALID_POSITION) {
				AnswerOption answer = (AnswerOption) mAnswers.getAdapter()
						.getItem(mAnswers.getCheckedItemPosition());
				if (answer.isRightAnswer())
					mNumberOfRightAnswers++;
				// For example, two questions answered right then wrong leave the count at 1 and
				// the index at 2, which ends the quiz.
				mCurrentQuizIndex++;
				// Show next question
				ShowNextQuestion();
			}
		}
	}
}
