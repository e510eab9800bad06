/*
 * Stand-in for the cloud AI service that MainActivity.submitAI calls: a loopback HTTP server on the
 * JDK's HttpServer that takes a chat-style POST {"model", "messages"} and answers
 * {"choices":[{"message":{"content"}}]} made from the user's text: a word explanation (the system
 * message asks for JSON) becomes a JSON object for that word, anything else a marked translation.
 * The start example and the tests start it on a free port.
 */
package cn.alsabex.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudAiStandIn {
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/chat/completions", exchange -> {
			int code = 200; String answer;
			try {
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONArray messages = request.getJSONArray("messages");
				String system = messages.getJSONObject(0).getString("content"), text = messages.getJSONObject(messages.length() - 1).getString("content");
				String content = system.contains("JSON") ? new JSONObject().put("word", text).put("translation", "（释义）" + text).put("usage", "云端替身对“" + text + "”的用法说明。").put("phrases", new JSONArray()).toString()
						: "【云端译文】" + text;
				answer = new JSONObject().put("model", request.optString("model")).put("choices", new JSONArray().put(new JSONObject().put("message", new JSONObject().put("role", "assistant").put("content", content)))).toString();
			} catch (Exception error) { code = 400; answer = "{\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}"; }
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
		});
		server.start();
		return server;
	}
}
