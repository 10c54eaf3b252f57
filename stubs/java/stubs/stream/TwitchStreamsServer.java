/*
 * Stands in for the Twitch streams search (API v5, GET kraken/streams) that
 * Network.getTwitchStreams calls, which can't be had here. A small working replacement on
 * 127.0.0.1 (a free port): the live streams are those of twitch-streams.json in the stand-ins' data
 * folder; the search keeps those of the asked game and broadcaster languages, the most watched
 * first, up to limit (default 25, at most 100), and answers {"_total": ..., "streams": [...]} as
 * v5 does. A request without a Client-ID header is refused with 400, as Twitch does. Point the
 * app at it with the system property "ixritec.twitchHost" = start()'s base URL.
 */
package stubs.stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TwitchStreamsServer extends LocalJsonServer {

    private final List<JsonObject> live = new ArrayList<>();

    public TwitchStreamsServer() {
        for (JsonElement e : data("twitch-streams.json").getAsJsonArray("streams")) live.add(e.getAsJsonObject());
    }

    /** The broadcasts of a game end: the search finds none of them any more. */
    public synchronized void endStreams(String game) {
        live.removeIf(s -> s.get("game").getAsString().equalsIgnoreCase(game));
    }

    @Override
    Object answer(String path, Map<String, List<String>> q, Headers headers) {
        if (!path.equals("/kraken/streams")) throw new Reply(404, error(404, "Not Found", "Not Found"));
        String clientId = headers.getFirst("Client-ID");
        if (clientId == null || clientId.isBlank()) throw badRequest("No client id specified");
        String game = first(q, "game");
        List<String> languages = all(q, "language");
        int limit = number(q, "limit", 25, 1, 100);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : live) {
            String language = s.getAsJsonObject("channel").get("broadcaster_language").getAsString();
            if ((game == null || s.get("game").getAsString().equalsIgnoreCase(game))
                    && (languages.isEmpty() || languages.contains(language))) found.add(s);
        }
        found.sort(Comparator.comparingInt((JsonObject s) -> s.get("viewers").getAsInt()).reversed());
        return Map.of("_total", found.size(), "streams", found.subList(0, Math.min(limit, found.size())));
    }

    @Override
    Reply badRequest(String message) {
        return new Reply(400, error(400, "Bad Request", message));
    }

    private static Map<String, Object> error(int status, String error, String message) {
        return Map.of("error", error, "status", status, "message", message);
    }
}
