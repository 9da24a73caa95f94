/*
 * Holds five strings set once in the constructor. With no getters or setters, nothing here can
 * change them afterwards.
 */
package com.synovex.locationlibrary.entity;

/**
 * 领票用户信息，POST /Ticket/User 的请求体（字段名即JSON键）
 */
public class User {
	private String name;
	private String company;
	private String position;
	private String tel;
	private String email;

	public User(String name, String company, String position, String tel, String email) {
		this.name = name;
		this.company = company;
		this.position = position;
		this.tel = tel;
		this.email = email;
	}
}
