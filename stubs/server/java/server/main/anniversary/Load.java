package server.main.anniversary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import server.Handler;
import server.Reply;
import server.Request;
import server.Server;
import server.Store;

/**
 * Stand-in for the app's server (test code): main/anniversary/Load.php, the anniversary event
 * (open while Server.anniversary is set). Each account's event state is its row of
 * Store.table("anniversary") {user, num (draws left), sig_day, sig_date, money (points),
 * invite_code, helped}: one sign-in a day for 7 days, each giving a draw; a draw gives 1-10
 * points; prize N costs N points; entering a friend's invite code gives the friend a draw.
 */
public class Load implements Handler {
    static final Random RANDOM = new Random();

    @Override
    public Reply handle(Request request) {
        Map<String, String> account = request.account();
        if (!Server.anniversary) return Reply.fail(0, "活动未开启");
        Map<String, String> me = state(account.get("user"));
        switch (request.command()) {
            case "data": {
                long time = Long.parseLong(account.get("time"));
                return Reply.ok("获取成功", Store.map("beta_time", String.valueOf((System.currentTimeMillis() - time) / 1000),
                        "register_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)),
                        "register_num", String.valueOf(Store.accounts.size())));
            }
            case "load_data":
                return Reply.ok("获取成功", Store.map("num", me.get("num"), "sig_day", me.get("sig_day"), "money", me.get("money"), "invite_code", me.get("invite_code")));
            case "sig": {
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                if (me.get("sig_date").equals(today)) return Reply.fail(0, "今天已经签到过了，明天再来吧");
                if (Integer.parseInt(me.get("sig_day")) >= 7) return Reply.fail(0, "签到福利已全部领取");
                add(me, "sig_day", 1);
                add(me, "num", 1);
                me.put("sig_date", today);
                return Reply.ok("签到成功", 1);
            }
            case "prize": {
                if (me.get("num").equals("0")) return Reply.fail(0, "暂无抽奖次数");
                int points = RANDOM.nextInt(10) + 1;
                add(me, "num", -1);
                add(me, "money", points);
                return Reply.ok("恭喜获得" + points + "积分", Store.map("type", "money", "num", String.valueOf(points)));
            }
            case "convert": {
                String prize = request.get("prize");
                if (!List.of("1", "4", "7", "15").contains(prize)) return Reply.fail(0, "奖品不存在");
                if (Integer.parseInt(me.get("money")) < Integer.parseInt(prize)) return Reply.fail(0, "积分不足");
                add(me, "money", -Integer.parseInt(prize));
                Store.table("anniversary_prize").add(Store.map("user", account.get("user"), "prize", prize, "time", Store.now()));
                return Reply.ok("兑换成功，奖品将在活动结束后发放", Integer.parseInt(me.get("money")));
            }
            case "help": {
                String code = request.get("code");
                if (code.equals(me.get("invite_code"))) return Reply.fail(0, "不能为自己助力");
                if (!me.get("helped").isEmpty()) return Reply.fail(0, "您已经助力过了");
                Map<String, String> friend = Store.row(Store.table("anniversary"), "invite_code", code, "邀请码不存在");
                me.put("helped", code);
                add(friend, "num", 1);
                return Reply.ok("助力成功");
            }
            default:
                return Reply.fail(0, "未知的操作");
        }
    }

    /** The account's event row, made on first use with a new invite code. */
    static Map<String, String> state(String user) {
        List<Map<String, String>> rows = Store.table("anniversary");
        for (Map<String, String> row : rows) {
            if (row.get("user").equals(user)) return row;
        }
        String code;
        do {
            code = String.valueOf(100000 + RANDOM.nextInt(900000));
        } while (Store.search(rows, code, "invite_code").size() > 0);
        Map<String, String> row = Store.map("user", user, "num", "0", "sig_day", "0", "sig_date", "", "money", "0", "invite_code", code, "helped", "");
        rows.add(row);
        return row;
    }

    static void add(Map<String, String> row, String key, int n) {
        row.put(key, String.valueOf(Integer.parseInt(row.get(key)) + n));
    }
}
