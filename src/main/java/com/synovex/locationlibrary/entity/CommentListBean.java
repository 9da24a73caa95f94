/*
 * Holds a merchant's comment list. commentList has no setter, so nothing shown here fills it, and
 * it stays null unless something sets the field directly.
 */
package com.synovex.locationlibrary.entity;

import java.util.List;

/**
 * 商家评价列表（字段名即JSON键）
 */
public class CommentListBean {
	private List<Comment> commentList;

	public List<Comment> getCommentList() {
		return commentList;
	}

	/**
	 * This is an inner class tied to an enclosing CommentListBean. comment, datetime and
	 * headImgUrl have getters only.
	 */
	public class Comment {
		String user;
		String comment;
		String datetime;
		String headImgUrl;
		int starCount;

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getComment() {
			return comment;
		}

		public String getDatetime() {
			return datetime;
		}

		public String getHeadImgUrl() {
			return headImgUrl;
		}

		public int getStarCount() {
			return starCount;
		}

		public void setStarCount(int starCount) {
			this.starCount = starCount;
		}
	}
}
