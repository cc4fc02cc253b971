package com.cyrotia.mtg.model.hotel;

/**
 * Request body for sign-in and registration: by e-mail and password, with a name when
 * registering, or by the token of a social network ("facebook", "twitter").
 */
public class AuthForm {

	private String email;
	private String password;
	private String firstName;
	private String lastName;
	private String nickName;
	private String companyName;
	private String socialNetwork;
	private String socialToken;

	public AuthForm(String email, String password) {
		this.email = email;
		this.password = password;
	}

	public AuthForm(String email, String password, String firstName, String lastName) {
		this(email, password);
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public AuthForm(String email, String password, String firstName, String socialNetwork, String socialToken) {
		this(email, password);
		this.firstName = firstName;
		this.socialNetwork = socialNetwork;
		this.socialToken = socialToken;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
