/*
 * Stands in for the YouTube Data API v3 search (GET youtube/v3/search, search.list) that
 * YoutubePlayerComponent calls through the API client, which can't be had here. A small working
 * replacement on 127.0.0.1 (a free port): the videos are those of youtube-live.json in the stand-ins'
 * data folder; the search keeps the videos (type) whose broadcast state is eventType and whose title,
 * description or channel title hold every word of q, of channelId when given, those in
 * relevanceLanguage first, up to maxResults (default 5, at most 50), and answers a
 * youtube#searchListResponse. The API key is not checked. Point the app at it with the system
 * property "ixritec.youtubeRootUrl" = start()'s base URL.
 */
package stubs.stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class YoutubeSearchServer extends LocalJsonServer {

    private static final Map<String, String> BROADCAST = Map.of("live", "live", "upcoming", "upcoming", "completed", "none");

    private final List<JsonObject> videos = new ArrayList<>();

    public YoutubeSearchServer() {
        for (JsonElement e : data("youtube-live.json").getAsJsonArray("videos")) videos.add(e.getAsJsonObject());
    }

    @Override
    Object answer(String path, Map<String, List<String>> q, Headers headers) {
        if (!path.equals("/youtube/v3/search")) throw new Reply(404, error(404, "notFound", "Not Found"));
        List<String> parts = all(q, "part");
        if (parts.isEmpty()) throw new Reply(400, error(400, "required", "Required parameter: part"));
        List<String> types = all(q, "type");
        String eventType = first(q, "eventType");
        if (eventType != null && (!types.equals(List.of("video")) || !BROADCAST.containsKey(eventType))) {
            throw badRequest("Request contains an invalid argument.");
        }
        String[] words = first(q, "q") == null ? new String[0] : first(q, "q").toLowerCase(Locale.ROOT).split("\\s+");
        String channelId = first(q, "channelId");
        String language = first(q, "relevanceLanguage");
        int max = number(q, "maxResults", 5, 0, 50);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : videos) {
            String text = (text(v, "title") + " " + text(v, "description") + " " + text(v, "channelTitle")).toLowerCase(Locale.ROOT);
            boolean matches = (types.isEmpty() || types.contains("video"))
                    && (eventType == null || BROADCAST.get(eventType).equals(text(v, "liveBroadcastContent")))
                    && (channelId == null || channelId.equals(text(v, "channelId")));
            for (String w : words) matches &= text.contains(w);
            if (matches) found.add(v);
        }
        // Stable: the data file's order is the relevance within each group
        found.sort(Comparator.comparing((JsonObject v) -> !text(v, "language").equals(language)));
        List<Object> items = new ArrayList<>();
        for (JsonObject v : found.subList(0, Math.min(max, found.size()))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("kind", "youtube#searchResult");
            item.put("id", Map.of("kind", "youtube#video", "videoId", text(v, "videoId")));
            if (parts.contains("snippet")) {
                JsonObject snippet = v.deepCopy();
                snippet.remove("videoId");
                snippet.remove("language");
                item.put("snippet", snippet);
            }
            items.add(item);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("kind", "youtube#searchListResponse");
        if (first(q, "regionCode") != null) response.put("regionCode", first(q, "regionCode"));
        response.put("pageInfo", Map.of("totalResults", found.size(), "resultsPerPage", max));
        response.put("items", items);
        return response;
    }

    @Override
    Reply badRequest(String message) {
        return new Reply(400, error(400, "invalidSearchFilter", message));
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static Map<String, Object> error(int code, String reason, String message) {
        return Map.of("error", Map.of("code", code, "message", message,
                "errors", List.of(Map.of("message", message, "domain", "youtube.search", "reason", reason))));
    }
}
