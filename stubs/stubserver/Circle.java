/* Part of the stand-in for the app's own HTTP server (see StubServer): the circle server's
 * /client/... endpoints (port 9988 in the app), written from circleview/UploadConn and the circle
 * screens: posts of three levels (0..2) with likes, views and comments in memory, each post's page
 * as HTML (post_two?postid=N, the post_url the list gives) and its pictures as PNGs. */
package stubserver;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

final class Circle {

	private static final String[] LEVEL_NAMES = { "减脂", "增肌", "耍酷" };
	private static final Color[] LEVEL_COLORS = { new Color(0xF4, 0xA2, 0x61), new Color(0x2A, 0x9D, 0x8F), new Color(0x45, 0x7B, 0x9D) };
	private static final int SEED_POSTS_PER_LEVEL = 12;

	private static final class Post {
		int id;
		int level;
		String title;
		String body;
		long time;
		int likes;
		int unlikes;
		int views;
		final List<String> comments = new ArrayList<String>();
	}

	private final List<Post> mPosts = new ArrayList<Post>();

	Circle() {
		long now = System.currentTimeMillis();
		for (int level = 0; level < 3; level++) {
			for (int k = 1; k <= SEED_POSTS_PER_LEVEL; k++) {
				addPost(level, LEVEL_NAMES[level] + " 第" + k + "帖",
						LEVEL_NAMES[level] + "圈子的第" + k + "篇文章。坚持运动，每天进步一点点。",
						now - k * 5L * 60 * 60 * 1000, (k * 37 + level * 11) % 50, k % 4, (k * 53 + level * 7) % 300);
			}
		}
	}

	int addPost(int level, String title, String body, long time, int likes, int unlikes, int views) {
		Post p = new Post();
		p.id = mPosts.size() + 1;
		p.level = level;
		p.title = title;
		p.body = body;
		p.time = time;
		p.likes = likes;
		p.unlikes = unlikes;
		p.views = views;
		mPosts.add(p);
		return p.id;
	}

	int addPost(int level, String title, String body, long time, int likes, int views) {
		return addPost(level, title, body, time, likes, 0, views);
	}

	List<String> comments(int postId) {
		Post p = post(postId);
		return p == null ? Collections.<String>emptyList() : new ArrayList<String>(p.comments);
	}

	/** The reply for /client/<name>, or null when the name is not a circle endpoint. */
	Reply handle(String name, Request r) {
		switch (name) {
		case "post_list": return postList(r, r.json());
		case "poster_share": return posterShare(r, r.form());
		case "submit_comment": return submitComment(r.json());
		case "get_post_goods": return getPostGoods(r.json());
		case "post_two": return postPage(r, r.form(), true);
		case "post_vote": return postVote(r, r.form());
		default:
			break;
		}
		if (name.startsWith("post_img/")) {
			String[] f = name.substring("post_img/".length()).replace(".png", "").split("_");
			Post p = f.length == 2 ? post(Accounts.number(f[0])) : null;
			if (p == null) {
				return null;
			}
			int w = 640, h = 360;
			if (f[1].equals("thumb")) {
				w = 160;
				h = 120;
			} else if (f[1].equals("share")) {
				w = 100;
				h = 100;
			}
			return Reply.bytes("image/png", StubServer.png(w, h, LEVEL_COLORS[p.level], "#" + p.id, false, p.id));
		}
		return null;
	}

	/**
	 * post_list {type (1 new, 2 hot), s_p (start), count, level} -> status_code 200, posts [...]
	 * newest first (type 1) or most viewed first (type 2).
	 */
	private Reply postList(Request r, Map<String, Object> in) {
		Double type = Accounts.number(in.get("type"));
		Double level = Accounts.number(in.get("level"));
		Double start = Accounts.number(in.get("s_p"));
		Double count = Accounts.number(in.get("count"));
		if (type == null || (type.intValue() != 1 && type.intValue() != 2)) {
			return error("unknown type");
		}
		List<Post> list = new ArrayList<Post>();
		for (Post p : mPosts) {
			if (level != null && p.level == level.intValue()) {
				list.add(p);
			}
		}
		if (type.intValue() == 1) {
			list.sort((a, b) -> Long.compare(b.time, a.time));
		} else {
			list.sort((a, b) -> a.views != b.views ? b.views - a.views : Long.compare(b.time, a.time));
		}
		int from = start == null ? 0 : Math.max(0, start.intValue());
		int n = count == null ? 10 : Math.max(0, count.intValue());
		List<Object> posts = new ArrayList<Object>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = from; i < list.size() && i < from + n; i++) {
			Post p = list.get(i);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("post_image_url", imageUrl(r, p, "image"));
			m.put("post_like", p.likes);
			m.put("post_thumb", imageUrl(r, p, "thumb"));
			m.put("post_timestamp", format.format(new Date(p.time)));
			m.put("post_title", p.title);
			m.put("post_unlike", p.unlikes);
			m.put("post_url", r.base() + "/client/post_two?postid=" + p.id);
			m.put("post_view_counts", p.views);
			m.put("post_forward_url", imageUrl(r, p, "share"));
			posts.add(m);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status_code", 200);
		m.put("posts", posts);
		return Reply.json(m);
	}

	/** GET poster_share?postid= -> status_code 200, post_body (HTML paragraphs), thumb; else 400, reason. */
	private Reply posterShare(Request r, Map<String, String> in) {
		Post p = post(Accounts.number(in.get("postid")));
		if (p == null) {
			return error("no such post");
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status_code", 200);
		m.put("post_body", "<p>" + p.body + "</p>");
		m.put("thumb", imageUrl(r, p, "share"));
		return Reply.json(m);
	}

	/** submit_comment {comment (URL-encoded), postid} -> status_code 200; 400 for no post or an empty comment. */
	private Reply submitComment(Map<String, Object> in) {
		Post p = post(Accounts.number(in.get("postid")));
		String comment = Accounts.str(in.get("comment"));
		if (p == null) {
			return error("no such post");
		}
		if (comment == null) {
			return error("empty comment");
		}
		comment = StubServer.decode(comment, java.nio.charset.StandardCharsets.UTF_8);
		if (comment.trim().isEmpty()) {
			return error("empty comment");
		}
		p.comments.add(comment);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status_code", 200);
		return Reply.json(m);
	}

	/** get_post_goods {postid} -> status_code 200, post_goods (likes), view_counts. */
	private Reply getPostGoods(Map<String, Object> in) {
		Post p = post(Accounts.number(in.get("postid")));
		if (p == null) {
			return error("no such post");
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status_code", 200);
		m.put("post_goods", p.likes);
		m.put("view_counts", p.views);
		return Reply.json(m);
	}

	/** GET post_vote?postid=&v=1 (like) or v=0 (unlike), from the links on the post page. */
	private Reply postVote(Request r, Map<String, String> in) {
		Post p = post(Accounts.number(in.get("postid")));
		if (p == null) {
			return null;
		}
		if ("0".equals(in.get("v"))) {
			p.unlikes++;
		} else {
			p.likes++;
		}
		return postPage(r, in, false);
	}

	/** GET post_two?postid=: the post's page; each visit counts as a view. */
	private Reply postPage(Request r, Map<String, String> in, boolean countView) {
		Post p = post(Accounts.number(in.get("postid")));
		if (p == null) {
			return null;
		}
		if (countView) {
			p.views++;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">")
				.append("<title>").append(StubServer.html(p.title)).append("</title></head><body>")
				.append("<h2 id=\"title\">").append(StubServer.html(p.title)).append("</h2>")
				.append("<img src=\"").append(imageUrl(r, p, "image")).append("\" width=\"100%\">")
				.append("<p id=\"body\">").append(StubServer.html(p.body)).append("</p>")
				.append("<p><a id=\"like\" href=\"/client/post_vote?postid=").append(p.id).append("&v=1\">赞 ")
				.append(p.likes).append("</a> &nbsp; <a id=\"unlike\" href=\"/client/post_vote?postid=").append(p.id)
				.append("&v=0\">踩 ").append(p.unlikes).append("</a> &nbsp; 浏览 <span id=\"views\">").append(p.views)
				.append("</span></p><h3>评论 (").append(p.comments.size()).append(")</h3><ul id=\"comments\">");
		for (String c : p.comments) {
			sb.append("<li>").append(StubServer.html(c)).append("</li>");
		}
		sb.append("</ul></body></html>");
		return Reply.html(sb.toString());
	}

	private static String imageUrl(Request r, Post p, String kind) {
		return r.base() + "/client/post_img/" + p.id + "_" + kind + ".png";
	}

	private Post post(Double id) {
		if (id == null) {
			return null;
		}
		int i = id.intValue();
		return i >= 1 && i <= mPosts.size() ? mPosts.get(i - 1) : null;
	}

	private Post post(int id) {
		return post(Double.valueOf(id));
	}

	private static Reply error(String reason) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status_code", 400);
		m.put("reason", reason);
		return Reply.json(m);
	}
}
