package com.ralrotia.eggplant.room.game;

import com.ralrotia.eggplant.room.RoomButler;

/**
 * Builds GameMessage packets with the local user's role as userRole and hands them to
 * RoomButler.sendGameEvent. Type codes follow GameMessage.type.
 */
public class GameActionSender {
    private RoomButler interaction;
    public GameActionSender(RoomButler interaction) {
        this.interaction = interaction;
    }

    // (1) 选择问题发送
    public void sendChoice(int choiceIndex, String trueValue) {
        GameMessage message = new GameMessage(1, interaction.roomUser.role);
        // lotteryIndex carries the chosen option index and gameInfo its value.
        message.lotteryIndex = choiceIndex;
        message.gameInfo = trueValue;
        interaction.sendGameEvent(message);
    }

    // (2) 游戏开始
    public void sendStart() {
        GameMessage message = new GameMessage(2, interaction.roomUser.role);
        interaction.sendGameEvent(message);
    }

    // (5) 趣味问答结束
    public void sendEnd() {
        GameMessage message = new GameMessage(5, interaction.roomUser.role);
        interaction.sendGameEvent(message);
    }

    // (3) 用户退出
    public void sendQuit() {
        GameMessage message = new GameMessage(3, interaction.roomUser.role);
        interaction.sendGameEvent(message);
    }


}
