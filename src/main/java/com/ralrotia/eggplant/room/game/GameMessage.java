/*
 * Holds one game event and converts it to and from a JSON object with the keys type, gameID,
 * LotteryIndex, UserRole and GameInfo. toPacketString puts "##" in front of the JSON text.
 */
package com.ralrotia.eggplant.room.game;

import org.json.JSONObject;

/**
 * {"type": 1, "gameID": 1234, "LotteryIndex": 2, "UserRole": 1, "GameInfo": "a"}
 */
public class GameMessage {
    public int type;// 互动类型 1 竞猜 2 开局 3 退出游戏 5 游戏结束
    public int gameId; // 互动id
    public int lotteryIndex; // 竞猜
    public int userRole; // 用户
    public String gameInfo = "";

    public GameMessage(int type, int userRole) {
        this.type = type;
        this.userRole = userRole;
    }

    public GameMessage(String packetString) {
        try {
            JSONObject packetObj = new JSONObject(packetString);
            this.type = packetObj.getInt("type");
            this.gameId = packetObj.getInt("gameID");
            this.lotteryIndex = packetObj.getInt("LotteryIndex");
            this.userRole = packetObj.getInt("UserRole");
            this.gameInfo = packetObj.getString("GameInfo");

        } catch (Exception e) {
            // A missing key or bad JSON marks the message invalid with type -1; fields read before
            // the failure keep their parsed values.
            type = -1;
        }
    }

    public String toPacketString() {
        String userInfoStr = "";
        try {
            JSONObject packetObj = new JSONObject();
            packetObj.put("type", type);
            packetObj.put("gameID", gameId);
            packetObj.put("LotteryIndex", lotteryIndex);
            packetObj.put("UserRole", userRole);
            packetObj.put("GameInfo", gameInfo);
            userInfoStr = packetObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If building the JSON failed, an empty string is returned instead of a bare "##" marker.
        if (userInfoStr == null || userInfoStr.length() == 0)
            return "";

        return "##" + userInfoStr;
    }
}
