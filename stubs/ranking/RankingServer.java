// Stand-in for the ranking server that network/MySqlParser talks to, which is not to be had here.
// A single-file program on the JDK's own HTTP server, keeping scores in memory only:
//     java stubs/ranking/RankingServer.java [port]      (port 8048 by default, as R.string.rankingServerUrl)
// POST save_score (userId, userName, score, level): keeps each user's best score per level, with the latest name.
// POST my_rank (userId, level) and rank_list (startRow, rowCount, level): JSON arrays of
// {"userName", "score", "ranking"}, ranking being 1 + the number of better scores at that level.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class RankingServer {

    private record Score(String userId, String userName, long score) { }

    private static final Map<Integer, Map<String, Score>> levels = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8048;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        handle(server, "/save_score", RankingServer::saveScore);
        handle(server, "/my_rank", RankingServer::myRank);
        handle(server, "/rank_list", RankingServer::rankList);
        server.start();
        System.out.println("RankingServer listening on port " + port);
    }

    private static void handle(HttpServer server, String path, Function<Map<String, String>, String> answer) {
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                synchronized (levels) {
                    body = answer.apply(params(exchange));
                }
            } catch (RuntimeException e) {
                status = 400;
                body = e.toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Map<String, Score> level(Map<String, String> params) {
        return levels.computeIfAbsent(Integer.parseInt(params.get("level")), level -> new HashMap<>());
    }

    private static String saveScore(Map<String, String> params) {
        String userId = params.get("userId");
        long score = Long.parseLong(params.get("score"));
        Map<String, Score> scores = level(params);
        Score old = scores.get(userId);
        scores.put(userId, new Score(userId, params.get("userName"), old == null ? score : Math.max(old.score(), score)));
        return "[]";
    }

    private static String myRank(Map<String, String> params) {
        Map<String, Score> scores = level(params);
        Score mine = scores.get(params.get("userId"));
        return mine == null ? "[]" : json(List.of(mine), scores);
    }

    private static String rankList(Map<String, String> params) {
        Map<String, Score> scores = level(params);
        List<Score> sorted = new ArrayList<>(scores.values());
        sorted.sort(Comparator.comparingLong(Score::score).reversed().thenComparing(Score::userId));
        int startRow = Math.min(Integer.parseInt(params.get("startRow")), sorted.size());
        int endRow = Math.min(startRow + Integer.parseInt(params.get("rowCount")), sorted.size());
        return json(sorted.subList(startRow, endRow), scores);
    }

    private static String json(List<Score> rows, Map<String, Score> scores) {
        StringBuilder json = new StringBuilder("[");
        for (Score row : rows) {
            long ranking = 1 + scores.values().stream().filter(other -> other.score() > row.score()).count();
            if (json.length() > 1)
                json.append(',');
            json.append("{\"userName\":\"").append(row.userName().replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"score\":").append(row.score()).append(",\"ranking\":").append(ranking).append('}');
        }
        return json.append(']').toString();
    }
}
