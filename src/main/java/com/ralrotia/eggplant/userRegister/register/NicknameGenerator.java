/*
 * Builds a random display nickname by joining a word from an adjective-like list with a word from
 * a noun list, with no separator between them. generateNickname chooses the word set. About one
 * call in four uses the love set of verbs and nouns. Otherwise it uses the flower set for type 1
 * or the general set for any other type. Each call makes its own Random and rebuilds the lists, so
 * calls share no state.
 */
package com.ralrotia.eggplant.userRegister.register;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * 生成昵称
 */
public class NicknameGenerator {

    /**
     * 根据类型，生成最终昵称
     * @param type 1=鲜花模式，其他=普通模式
     * @return 昵称
     */
    public static String generateNickname(int type) {
        // A fresh, unseeded Random is made here, and each builder makes another one, so the
        // one-in-four draw and the word picks are separate draws.
        Random random = new Random();
        // 两种模式都以四分之一的几率生成爱情主题昵称
        if(type == 1){
            return random.nextInt(4) == 1 ? buildLoveNickname() : buildFlowerNickname();
        }else {
            // Any type other than 1, including 0 and negative values, falls through to the general
            // set.
            return random.nextInt(4) == 1 ? buildLoveNickname() : buildGeneralNickname();
        }
    }

    /**
     * 构建普通模式默认昵称
     */
    private static String buildGeneralNickname() {
        Random random = new Random();
        // 罗列形容词
        List<String> adjectives = getAdjectives();
        // nextInt(size) keeps each index within 0..size-1. For example, 14 adjectives and 23 nouns
        // give 322 general nicknames, such as 开心的少年.
        List<String> nouns = getNouns();
        // 构建一个随机名字
        return adjectives.get(random.nextInt(adjectives.size())) + nouns.get(random.nextInt(nouns.size()));
    }

    /**
     * 构建鲜花模式默认昵称——形容词+名词
     */
    private static String buildFlowerNickname() {
        Random random = new Random();
        List<String> adjectives = getFlowerAdjectives();
        List<String> nouns = getFlowerNouns();
        return adjectives.get(random.nextInt(adjectives.size())) + nouns.get(random.nextInt(nouns.size()));

    }

    /**
     * 构建爱情主题昵称
     */
    private static String buildLoveNickname() {
        Random random = new Random();
        List<String> adjectives = getLoveVerbs();
        List<String> nouns = getLoveNouns();
        // With 6 verbs and 15 nouns there are 90 love nicknames. For example, indexes 1 and 0 give
        // 遇见缘分.
        return adjectives.get(random.nextInt(adjectives.size())) + nouns.get(random.nextInt(nouns.size()));

    }

    /**
     * 普通形容词
     */
    public static List<String> getAdjectives() {
        // This list is public, unlike the other word lists. Arrays.asList returns a fixed-size
        // list, so callers cannot add or remove words.
        return Arrays.asList("永远的","开心的","有趣的","智慧的","富有的","机智的","勇猛的","努力的","飞翔的","辽阔的","寂寞的","执着的","永恒的","温柔的");
    }

    /**
     * 普通名词，与形容词组合成 形容词 + 名词 的格式
     */
    private static List<String> getNouns() {
        return Arrays.asList("行路人","发财树","独木舟","老朋友","白杨树","胜利者","思想家","青年",
                "参天树","中国人","野马","大鲨鱼","船长","领航人","大雁","狼爸爸","诗人","黄河水",
                "蹦迪哥","歌唱家","艺术家","超人","少年");
    }

    /**
     * 鲜花模式默认形容词
     */
    private static List<String> getFlowerAdjectives() {
        return Arrays.asList("心里的","美丽的", "有趣的","优雅的","智慧的","文静的","深沉的","甜蜜的",
                "温暖的","雨中的","风中的","寂寞的","轻盈的","执着的","永恒的","芬芳的","可爱的",
                "绚烂的","温柔的");
    }

    /**
     * 鲜花模式默认名词
     */
    private static List<String> getFlowerNouns() {
        return Arrays.asList("丁香花","君子兰","茉莉花","栀子花","牡丹花","荷花","小狐狸","明月","时光",
                        "小苹果","小橘子","菠萝蜜","好姐妹","少女","中国人","小汤圆","小海豚",
                        "小鱼儿","一叶子","冰淇淋","海燕","百灵鸟","白鸽","小燕子","熊妈妈","小苹果",
                        "月季花"
                        );
    }

    /**
     * 爱情主题动词
     */
    private static List<String> getLoveVerbs(){
        return Arrays.asList("珍惜","遇见","拥抱","拥有","永恒的","亲吻");
    }

    /**
     * 爱情主题名词
     */
    private static List<String> getLoveNouns(){
        return Arrays.asList("缘分","爱情","生活","幸福","真心","人生","平凡","挚爱","明天","今天","自我","知心人","友谊","老朋友","亲人")
                ;
    }
}
