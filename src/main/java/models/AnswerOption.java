/*
 * Immutable record of one answer choice. It is built directly or from the current cursor row by
 * fromDb, and holds its text only as an id and its question only as a question id.
 */
package models;

import android.database.Cursor;

public class AnswerOption {
	private final int mId;
	private final int mTextId;
	private final int mQuestionId;
	private final boolean mRightAnswer;

	public AnswerOption ( int id, int textId, int questionId, boolean rightAnswer ) {
		this.mId = id;
		this.mTextId = textId;
		this.mQuestionId = questionId;
		this.mRightAnswer = rightAnswer;
	}

	public int getId() {
		return mId;
	}

	public int getTextId() {
		return mTextId;
	}

	public int getQuestionId() {
		return mQuestionId;
	}

	public boolean isRightAnswer() {
		return mRightAnswer;
	}

	/**
	 * RightAnswer counts as correct only when it equals exactly 1, so any other number, such as 2
	 * or -1, yields false.
	 */
	public static AnswerOption fromDb ( Cursor c ) {
		int id = c.getInt( c.getColumnIndex( "Id" ) );
		int textId = c.getInt( c.getColumnIndex( "TextId" ) );
		int questionId = c.getInt( c.getColumnIndex( "QuestionId" ) );
		boolean rightAnswerInt = c.getInt( c.getColumnIndex( "RightAnswer" ) ) == 1;

		return new AnswerOption( id, textId, questionId, rightAnswerInt );
	}
}
