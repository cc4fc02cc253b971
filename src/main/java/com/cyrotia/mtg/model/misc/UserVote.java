package com.cyrotia.mtg.model.misc;

/**
 * The answer to one question: a rate (type q) or a text (type t).
 */
public class UserVote {

	public static enum VOTE_TYPE {
		q, t
	}

	private String questionId;
	private VOTE_TYPE type;
	private Integer rate;
	private String text;

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public void setType(VOTE_TYPE type) {
		this.type = type;
	}

	public void setRate(Integer rate) {
		this.rate = rate;
	}

	public void setText(String text) {
		this.text = text;
	}
}
