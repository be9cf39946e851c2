// Stand-in for the Pik API server, which no machine here reaches. It serves every route that
// PikService declares on 127.0.0.1, keeps its state in memory and answers JSON with the model
// classes' field names. Each user gets an avatar that it serves too: a small image of one solid
// colour taken from the user's id. Settings: pik.stub.rankingPrize (the monthly prize, blank for
// none) and pik.stub.auctionPrice (the price the billing stand-in answers).
package com.solvitra.pik.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PikApiServer implements HttpHandler {

    private static final int PAGE_SIZE = 10;
    // Shutter points: one per photo uploaded, one per vote received, ten per challenge won
    private static final int POINTS_PER_WIN = 10;

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class UserRecord {
        String id;
        String name;
        String notificationsToken;
    }

    private static class ChallengeRecord {
        String id;
        String description;
        String previewPhoto;
        String winnerId;
        boolean closed;
    }

    private static class EntryRecord {
        String id;
        ChallengeRecord challenge;
        UserRecord author;
        byte[] photo;
        Set<String> voters = new HashSet<>();
        Set<String> reporters = new HashSet<>();
        List<Map<String, Object>> comments = new ArrayList<>();
    }

    private final HttpServer server;
    private final Gson gson = new Gson();

    private final Map<String, UserRecord> users = new LinkedHashMap<>();
    private final Map<String, UserRecord> usersByFacebookToken = new HashMap<>();
    private final Map<String, UserRecord> sessions = new HashMap<>();
    private final Set<String> deviceNotificationsTokens = new HashSet<>();
    private final List<ChallengeRecord> challenges = new ArrayList<>();
    private final Map<String, EntryRecord> entries = new LinkedHashMap<>();
    private int lastId;

    public PikApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Starts one server for this process, on a free port, and points the app at it through the
     * pik.api setting that PikRestAdapter reads.
     */
    public static synchronized String startForApp() throws IOException {
        if (System.getProperty("pik.api") == null) {
            System.setProperty("pik.api", new PikApiServer(0).getUrl());
        }
        return System.getProperty("pik.api");
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = route(exchange);
        }
        catch (HttpError e) {
            status = e.status;
            answer = error(e.status, e.getMessage());
        }
        if (answer instanceof byte[]) {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        }
        else if (answer != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            answer = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        byte[] body = (byte[]) answer;
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private Object route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> params = decodeForm(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(decodeForm(new String(body, StandardCharsets.UTF_8)));
        }
        UserRecord caller = sessions.get(params.get("token"));
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;

        switch (method + " " + path) {
            case "GET /challenge":
                return challengeJson(todayChallenge());
            case "POST /challenge":
                return createChallenge(params.get("description"));
            case "GET /challenge/previous":
                return previousChallenges(page);
            case "GET /challenge/auction_price":
                Map<String, Object> price = new LinkedHashMap<>();
                price.put("price", System.getProperty("pik.stub.auctionPrice", ""));
                return price;
            case "GET /challenge/payment_success":
            case "GET /challenge/payment_error":
                return null;
            case "POST /challenge/entry":
                return uploadEntry(loggedIn(caller), photoPart(contentType, body));
            case "POST /user/fb-login":
                return facebookLogin(params);
            case "POST /user/logout":
                loggedIn(caller);
                sessions.remove(params.get("token"));
                return null;
            case "POST /user/register-notifications-token":
                if (caller != null) {
                    caller.notificationsToken = params.get("notifications_token");
                }
                else {
                    deviceNotificationsTokens.add(params.get("notifications_token"));
                }
                return null;
            case "GET /user/ranking":
                return ranking(page, caller);
            case "GET /user/ranking-prize":
                Map<String, Object> prize = new LinkedHashMap<>();
                prize.put("prize", System.getProperty("pik.stub.rankingPrize", ""));
                return prize;
            default:
                break;
        }

        // Routes with an id: /challenge/{challengeId}, /entry/{entryId}/..., /user/{userId},
        // /photos/{entryId}.jpg, /avatars/{userId}.jpg
        String[] segments = path.split("/");
        if (segments.length < 3 || segments.length > 4) {
            throw new HttpError(404, "No such route");
        }
        String id = segments[2];
        switch (method + " /" + segments[1] + "/{id}" + (segments.length == 4 ? "/" + segments[3] : "")) {
            case "GET /challenge/{id}":
                return challengeJson(challenge(id));
            case "GET /challenge/{id}/entries":
                return challengeEntries(challenge(id), page, caller);
            case "POST /entry/{id}/vote":
                EntryRecord voted = entry(id);
                String voterId = loggedIn(caller).id;
                if (!voted.voters.remove(voterId)) {
                    voted.voters.add(voterId);
                }
                return null;
            case "POST /entry/{id}/report":
                entry(id).reporters.add(caller == null ? "device" : caller.id);
                return null;
            case "DELETE /entry/{id}":
                EntryRecord deleted = entry(id);
                if (deleted.author != loggedIn(caller)) {
                    return error(403, "Only the author may delete a photo");
                }
                entries.remove(id);
                return null;
            case "POST /entry/{id}/comment":
                return commentEntry(entry(id), loggedIn(caller), params.get("comment"));
            case "GET /entry/{id}/comments":
                return entry(id).comments;
            case "GET /user/{id}":
                return userJson(user(id));
            case "GET /photos/{id}":
                return entry(id.replace(".jpg", "")).photo;
            case "GET /avatars/{id}":
                return avatar(user(id.replace(".jpg", "")));
            default:
                throw new HttpError(404, "No such route");
        }
    }

    private Map<String, Object> facebookLogin(Map<String, String> params) {
        String facebookToken = params.get("token");
        if (facebookToken == null || facebookToken.isEmpty()) {
            throw new HttpError(400, "No Facebook token");
        }
        UserRecord user = usersByFacebookToken.get(facebookToken);
        if (user == null) {
            user = new UserRecord();
            user.id = "u" + (++lastId);
            String email = params.get("email");
            user.name = email != null && email.contains("@") ? email.substring(0, email.indexOf('@')) : "User " + lastId;
            users.put(user.id, user);
            usersByFacebookToken.put(facebookToken, user);
        }
        String notificationsToken = params.get("notifications_token");
        if (notificationsToken != null && !notificationsToken.isEmpty()) {
            user.notificationsToken = notificationsToken;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);

        Map<String, Object> login = new LinkedHashMap<>();
        login.put("id", user.id);
        login.put("token", token);
        return login;
    }

    private Map<String, Object> createChallenge(String description) {
        if (description == null || description.trim().isEmpty()) {
            throw new HttpError(400, "No description");
        }
        for (ChallengeRecord open : challenges) {
            if (!open.closed) {
                close(open);
            }
        }
        ChallengeRecord challenge = new ChallengeRecord();
        challenge.id = "c" + (++lastId);
        challenge.description = description;
        challenges.add(challenge);

        Map<String, Object> creation = new LinkedHashMap<>();
        creation.put("challenge", challengeJson(challenge));
        return creation;
    }

    /**
     * The most voted entry wins, the first uploaded on a tie, and its photo becomes the preview.
     */
    private void close(ChallengeRecord challenge) {
        challenge.closed = true;
        EntryRecord winner = null;
        for (EntryRecord entry : entries.values()) {
            if (entry.challenge == challenge && (winner == null || entry.voters.size() > winner.voters.size())) {
                winner = entry;
            }
        }
        if (winner != null) {
            challenge.winnerId = winner.author.id;
            challenge.previewPhoto = photoUrl(winner);
        }
    }

    private List<Map<String, Object>> previousChallenges(int page) {
        List<Map<String, Object>> closed = new ArrayList<>();
        for (int i = challenges.size() - 1; i >= 0; i--) {
            if (challenges.get(i).closed) {
                closed.add(challengeJson(challenges.get(i)));
            }
        }
        return page(closed, page);
    }

    private Object uploadEntry(UserRecord author, byte[] photo) {
        EntryRecord entry = new EntryRecord();
        entry.id = "e" + (++lastId);
        entry.challenge = todayChallenge();
        entry.author = author;
        entry.photo = photo;
        entries.put(entry.id, entry);
        return null;
    }

    private List<Map<String, Object>> challengeEntries(ChallengeRecord challenge, int page, UserRecord caller) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (EntryRecord entry : entries.values()) {
            if (entry.challenge == challenge) {
                // Newest first
                found.add(0, entryJson(entry, caller));
            }
        }
        return page(found, page);
    }

    private Map<String, Object> commentEntry(EntryRecord entry, UserRecord author, String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new HttpError(400, "No comment");
        }
        Map<String, Object> comment = new LinkedHashMap<>();
        comment.put("id", "m" + (++lastId));
        comment.put("comment", text);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        comment.put("date", utc.format(new Date()));
        comment.put("author", userJson(author));
        entry.comments.add(comment);
        return comment;
    }

    private Map<String, Object> ranking(int page, UserRecord caller) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (UserRecord user : ranked()) {
            rows.add(userJson(user));
        }
        Map<String, Object> ranking = new LinkedHashMap<>();
        ranking.put("ranking", page(rows, page));
        ranking.put("me", caller == null ? null : userJson(caller));
        return ranking;
    }

    private List<UserRecord> ranked() {
        List<UserRecord> ranked = new ArrayList<>(users.values());
        ranked.sort((a, b) -> stats(b)[0] - stats(a)[0]);
        return ranked;
    }

    /**
     * Shutter points, challenges won, votes received and photos uploaded, counted from the stored
     * entries, votes and closed challenges.
     */
    private int[] stats(UserRecord user) {
        int won = 0;
        int votes = 0;
        int photos = 0;
        for (ChallengeRecord challenge : challenges) {
            if (user.id.equals(challenge.winnerId)) {
                won++;
            }
        }
        for (EntryRecord entry : entries.values()) {
            if (entry.author == user) {
                photos++;
                votes += entry.voters.size();
            }
        }
        return new int[] {photos + votes + POINTS_PER_WIN * won, won, votes, photos};
    }

    private Map<String, Object> userJson(UserRecord user) {
        int[] stats = stats(user);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("name", user.name);
        json.put("avatar", getUrl() + "/avatars/" + user.id + ".jpg");
        json.put("shutterPoints", stats[0]);
        json.put("challengesWon", stats[1]);
        json.put("votesReceived", stats[2]);
        json.put("photosUploaded", stats[3]);
        json.put("rankingPosition", ranked().indexOf(user) + 1);
        return json;
    }

    private Map<String, Object> challengeJson(ChallengeRecord challenge) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", challenge.id);
        json.put("description", challenge.description);
        json.put("previewPhoto", challenge.previewPhoto);
        return json;
    }

    private Map<String, Object> entryJson(EntryRecord entry, UserRecord caller) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", entry.id);
        json.put("photo", photoUrl(entry));
        json.put("votes", entry.voters.size());
        json.put("comments", entry.comments.size());
        json.put("author", userJson(entry.author));
        json.put("hasVoted", caller != null && entry.voters.contains(caller.id));
        json.put("hasReported", caller != null && entry.reporters.contains(caller.id));
        return json;
    }

    private Map<String, Object> error(int code, String message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("code", code);
        json.put("message", message);
        return json;
    }

    private String photoUrl(EntryRecord entry) {
        return getUrl() + "/photos/" + entry.id + ".jpg";
    }

    /**
     * A 64 px square of one vivid colour whose hue follows the user's id, so users are told apart.
     */
    private static byte[] avatar(UserRecord user) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((float) (user.id.hashCode() * 0.618034 % 1), 0.8f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static <T> List<T> page(List<T> all, int page) {
        int from = Math.min(Math.max(page - 1, 0) * PAGE_SIZE, all.size());
        return new ArrayList<>(all.subList(from, Math.min(from + PAGE_SIZE, all.size())));
    }

    private UserRecord loggedIn(UserRecord caller) {
        if (caller == null) {
            throw new HttpError(401, "Not logged in");
        }
        return caller;
    }

    private ChallengeRecord todayChallenge() {
        for (ChallengeRecord challenge : challenges) {
            if (!challenge.closed) {
                return challenge;
            }
        }
        throw new HttpError(404, "No challenge today");
    }

    private ChallengeRecord challenge(String id) {
        for (ChallengeRecord challenge : challenges) {
            if (challenge.id.equals(id)) {
                return challenge;
            }
        }
        throw new HttpError(404, "No such challenge");
    }

    private UserRecord user(String id) {
        UserRecord user = users.get(id);
        if (user == null) {
            throw new HttpError(404, "No such user");
        }
        return user;
    }

    private EntryRecord entry(String id) {
        EntryRecord entry = entries.get(id);
        if (entry == null) {
            throw new HttpError(404, "No such entry");
        }
        return entry;
    }

    /**
     * The bytes of the multipart part named "photo". ISO-8859-1 maps every byte to one char, so
     * the photo's bytes come back unchanged.
     */
    private static byte[] photoPart(String contentType, byte[] body) {
        if (contentType != null && contentType.contains("boundary=")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"photo\"")) {
                    return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                }
            }
        }
        throw new HttpError(400, "No photo");
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
