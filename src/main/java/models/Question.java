/*
 * Immutable question record linking a text id to a quiz id, read from a cursor row by fromDb.
 */
package models;

import android.database.Cursor;

public class Question {
	private final int mId;
	private final int mTextId;
	private final int mQuizId;
	
	public Question (int id, int textId, int quizId) {
		this.mId=id;
		this.mTextId=textId;
		this.mQuizId=quizId;
	}

	public int getId() {
		return mId;
	}

	public int getTextId() {
		return mTextId;
	}

	public int getQuizId() {
		return mQuizId;
	}
	/**
	 * Needs Id, TextId and QuizId in the current row's projection; no other columns are read.
	 */
	public static Question fromDb ( Cursor c ) {
		int id = c.getInt( c.getColumnIndex( "Id" ) );
		int textId = c.getInt( c.getColumnIndex( "TextId" ) );
		int quizId = c.getInt( c.getColumnIndex( "QuizId" ) );
		
		return new Question( id, textId, quizId );
	}
}
