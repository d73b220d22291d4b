/*
 * Stand-in for the game's leaderboard server: a small HTTP server on 127.0.0.1 that answers the
 * app's requests on /clock and keeps what it is told in memory.
 *   a=getScore&i=<user>&gi=<game>&s=<score>  keeps the user's best score per game and answers:
 *       nick, best score, 1 or 0 (best on the board), lowest score on the board, "start", then
 *       one "rank<TAB>nick<TAB>score<TAB>date" row per board entry (the game's ten best).
 *   a=setNick&i=<user>&n=<nick>             stores the nick and answers it.
 * Nicks go out URL-encoded in UTF-8; a user with no nick is shown by the first 8 characters of
 * its id. Run on its own: java -cp target/test-classes leaderboard.LeaderBoardServer PORT
 */
package leaderboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderBoardServer {
    private static final int BOARD_SIZE = 10;

    private final HttpServer server;
    private final Map<String, String> nicks = new HashMap<>();
    private final Map<String, Map<String, Best>> games = new HashMap<>();

    private static final class Best {
        final String user;
        final double score;
        final String date;

        Best(String user, double score, String date) {
            this.user = user;
            this.score = score;
            this.date = date;
        }
    }

    public LeaderBoardServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/clock", this::handle);
        server.start();
    }

    /** The address the app is pointed at, as MainActivity.mLeaderBoardServer. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/clock";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String answer;
        int status = 200;
        try {
            answer = answer(query);
        } catch (RuntimeException e) {
            answer = "bad request\n";
            status = 400;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(Map<String, String> query) {
        String user = query.get("i");
        if (user == null) {
            throw new IllegalArgumentException("no user");
        }
        switch (String.valueOf(query.get("a"))) {
            case "setNick":
                nicks.put(user, query.get("n").trim());
                return escape(nickOf(user)) + "\n";
            case "getScore":
                return score(user, query.get("gi"), Double.parseDouble(query.get("s")));
            default:
                throw new IllegalArgumentException("unknown action");
        }
    }

    private String score(String user, String game, double score) {
        Map<String, Best> bests = games.computeIfAbsent(game, g -> new HashMap<>());
        Best best = bests.get(user);
        if (best == null || score > best.score) {
            best = new Best(user, score, LocalDate.now().toString());
            bests.put(user, best);
        }
        List<Best> board = new ArrayList<>(bests.values());
        board.sort((a, b) -> Double.compare(b.score, a.score));
        board = board.subList(0, Math.min(BOARD_SIZE, board.size()));

        StringBuilder out = new StringBuilder();
        out.append(escape(nickOf(user))).append('\n');
        out.append(best.score).append('\n');
        out.append(board.contains(best) ? 1 : 0).append('\n');
        out.append(board.get(board.size() - 1).score).append('\n');
        out.append("start\n");
        for (int rank = 1; rank <= board.size(); rank++) {
            Best row = board.get(rank - 1);
            out.append(rank).append('\t').append(escape(nickOf(row.user))).append('\t')
                    .append(row.score).append('\t').append(row.date).append('\n');
        }
        return out.toString();
    }

    private String nickOf(String user) {
        String nick = nicks.get(user);
        return nick != null ? nick : user.substring(0, Math.min(8, user.length()));
    }

    private static String escape(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        LeaderBoardServer server = new LeaderBoardServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Leaderboard stand-in listening at " + server.url());
    }
}
