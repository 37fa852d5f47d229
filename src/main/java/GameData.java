/** The game's tables and texts. */
public final class GameData {
    /**
     * This is a compile-time constant, so other classes that read it get 24 inlined when they are
     * compiled; changing it means recompiling every user, not just this class.
     */
    public static final int itemCapacity = 24;
    /**
     * Also 24 and also a compile-time constant, kept separate from itemCapacity so that each value
     * can be changed on its own.
     */
    public static final int equipmentCapacity = 24;
    // items, 3 per id: type, value, price. 0-2 HP potions, 3-5 EN potions, 6-29 gems (grade g = 6+6g..11+6g, types 2-7 in order),
    // 30-37 misc (type 8), 38 exchange ticket. Exchange gems 24-29: price = ticket cost.
    public static short[] itemData = {
        0, 80, 60,  0, 250, 200,  0, 800, 700,  1, 30, 60,  1, 100, 220,  1, 300, 750,
        2, 20, 800,  3, 10, 800,  4, 3, 800,  5, 3, 800,  6, 2, 800,  7, 1, 800,
        2, 50, 3000,  3, 25, 3000,  4, 6, 3000,  5, 6, 3000,  6, 5, 3000,  7, 2, 3000,
        2, 100, 9000,  3, 50, 9000,  4, 10, 9000,  5, 10, 9000,  6, 8, 9000,  7, 4, 9000,
        2, 200, 5,  3, 100, 5,  4, 15, 8,  5, 15, 8,  6, 12, 6,  7, 6, 10,
        8, 0, 20,  8, 0, 40,  8, 0, 60,  8, 0, 100,  8, 0, 160,  8, 0, 240,  8, 0, 2000,  8, 0, 0,  8, 0, 1000};
    // items, 2 per id: name, description
    public static String[] itemTexts = {
        "\u5c0f\u578b\u8840\u74f6", "\u6062\u590d80\u70b9HP\u7684\u7ea2\u8272\u836f\u6c34", "\u4e2d\u578b\u8840\u74f6", "\u6062\u590d250\u70b9HP\u7684\u7ea2\u8272\u836f\u6c34", "\u5927\u578b\u8840\u74f6", "\u6062\u590d800\u70b9HP\u7684\u6d53\u7f29\u836f\u6c34",
        "\u5c0f\u578b\u80fd\u91cf\u74f6", "\u6062\u590d30\u70b9EN\u7684\u84dd\u8272\u836f\u6c34", "\u4e2d\u578b\u80fd\u91cf\u74f6", "\u6062\u590d100\u70b9EN\u7684\u84dd\u8272\u836f\u6c34", "\u5927\u578b\u80fd\u91cf\u74f6", "\u6062\u590d300\u70b9EN\u7684\u6d53\u7f29\u836f\u6c34",
        "\u788e\u8840\u77f3", "\u9576\u5d4c\u540eHP\u4e0a\u9650+20", "\u788e\u80fd\u91cf\u77f3", "\u9576\u5d4c\u540eEN\u4e0a\u9650+10", "\u788e\u5e78\u8fd0\u77f3", "\u9576\u5d4c\u540e\u6389\u5b9d\u7387+3%",
        "\u788e\u667a\u6167\u77f3", "\u9576\u5d4c\u540e\u7ecf\u9a8c\u503c+3%", "\u788e\u75be\u98ce\u77f3", "\u9576\u5d4c\u540e\u56de\u907f+2", "\u788e\u9e70\u773c\u77f3", "\u9576\u5d4c\u540e\u66b4\u51fb\u7387+1%",
        "\u8840\u77f3", "\u9576\u5d4c\u540eHP\u4e0a\u9650+50", "\u80fd\u91cf\u77f3", "\u9576\u5d4c\u540eEN\u4e0a\u9650+25", "\u5e78\u8fd0\u77f3", "\u9576\u5d4c\u540e\u6389\u5b9d\u7387+6%",
        "\u667a\u6167\u77f3", "\u9576\u5d4c\u540e\u7ecf\u9a8c\u503c+6%", "\u75be\u98ce\u77f3", "\u9576\u5d4c\u540e\u56de\u907f+5", "\u9e70\u773c\u77f3", "\u9576\u5d4c\u540e\u66b4\u51fb\u7387+2%",
        "\u7cbe\u70bc\u8840\u77f3", "\u9576\u5d4c\u540eHP\u4e0a\u9650+100", "\u7cbe\u70bc\u80fd\u91cf\u77f3", "\u9576\u5d4c\u540eEN\u4e0a\u9650+50", "\u7cbe\u70bc\u5e78\u8fd0\u77f3", "\u9576\u5d4c\u540e\u6389\u5b9d\u7387+10%",
        "\u7cbe\u70bc\u667a\u6167\u77f3", "\u9576\u5d4c\u540e\u7ecf\u9a8c\u503c+10%", "\u7cbe\u70bc\u75be\u98ce\u77f3", "\u9576\u5d4c\u540e\u56de\u907f+8", "\u7cbe\u70bc\u9e70\u773c\u77f3", "\u9576\u5d4c\u540e\u66b4\u51fb\u7387+4%",
        "\u5b8c\u7f8e\u8840\u77f3", "\u9576\u5d4c\u540eHP\u4e0a\u9650+200", "\u5b8c\u7f8e\u80fd\u91cf\u77f3", "\u9576\u5d4c\u540eEN\u4e0a\u9650+100", "\u5b8c\u7f8e\u5e78\u8fd0\u77f3", "\u9576\u5d4c\u540e\u6389\u5b9d\u7387+15%",
        "\u5b8c\u7f8e\u667a\u6167\u77f3", "\u9576\u5d4c\u540e\u7ecf\u9a8c\u503c+15%", "\u5b8c\u7f8e\u75be\u98ce\u77f3", "\u9576\u5d4c\u540e\u56de\u907f+12", "\u5b8c\u7f8e\u9e70\u773c\u77f3", "\u9576\u5d4c\u540e\u66b4\u51fb\u7387+6%",
        "\u53f2\u83b1\u59c6\u51dd\u80f6", "\u9ecf\u7cca\u7cca\u7684\u51dd\u80f6\uff0c\u53ef\u4ee5\u5356\u7ed9\u5546\u5e97", "\u72fc\u7259", "\u91ce\u72fc\u950b\u5229\u7684\u7259\u9f7f\uff0c\u53ef\u4ee5\u5356\u7ed9\u5546\u5e97", "\u8759\u8760\u7ffc\u819c", "\u5438\u8840\u8759\u8760\u7684\u7fc5\u8180\uff0c\u53ef\u4ee5\u5356\u7ed9\u5546\u5e97",
        "\u9ab7\u9ac5\u9aa8\u7247", "\u9ab7\u9ac5\u5175\u7684\u788e\u9aa8\uff0c\u53ef\u4ee5\u5356\u7ed9\u5546\u5e97", "\u77f3\u50cf\u788e\u5757", "\u77f3\u50cf\u9b3c\u8eab\u4e0a\u7684\u788e\u77f3\uff0c\u53ef\u4ee5\u5356\u7ed9\u5546\u5e97", "\u9b54\u6676", "\u9b54\u6676\u517d\u4f53\u5185\u7684\u7ed3\u6676\uff0c\u4ef7\u503c\u4e0d\u83f2",
        "\u9b54\u6cd5\u9635\u6b8b\u7247", "\u9b54\u6cd5\u9635\u5b88\u536b\u7559\u4e0b\u7684\u795e\u79d8\u788e\u7247\uff0c\u4ef7\u503c\u8fde\u57ce", "\u730e\u4eba\u5fbd\u7ae0", "\u9b54\u7269\u730e\u4eba\u7684\u8eab\u4efd\u8bc1\u660e", "\u5151\u6362\u5238", "\u53ef\u5728\u5546\u5e97\u5151\u6362\u73cd\u8d35\u7684\u5b8c\u7f8e\u5b9d\u77f3"};
    // equipment, 9 per id: slot, attack, defense, agility, crit rate %, crit damage %, HP, EN, holes.
    // groups of 3 (normal, fine, rare): 0-8 weapons, 9-14 helmets, 15-20 armor, 21-26 shoes, 27-32 accessories
    public static short[] equipmentStats = {
        0, 12, 0, 0, 0, 0, 0, 0, 0,  0, 18, 0, 0, 1, 0, 0, 0, 1,  0, 26, 0, 0, 2, 10, 0, 0, 2,
        0, 30, 0, 0, 0, 0, 0, 0, 1,  0, 40, 0, 0, 1, 10, 0, 0, 2,  0, 54, 0, 0, 3, 20, 0, 0, 3,
        0, 60, 0, 0, 1, 0, 0, 0, 1,  0, 78, 0, 0, 2, 15, 0, 0, 2,  0, 100, 0, 0, 4, 30, 0, 20, 3,
        1, 0, 2, 3, 0, 0, 0, 0, 0,  1, 0, 3, 5, 0, 0, 0, 0, 1,  1, 0, 5, 8, 0, 0, 20, 0, 2,
        1, 0, 6, 8, 0, 0, 0, 0, 1,  1, 0, 9, 12, 0, 0, 30, 0, 2,  1, 0, 13, 16, 0, 0, 60, 0, 3,
        2, 0, 6, 0, 0, 0, 0, 0, 0,  2, 0, 9, 0, 0, 0, 20, 0, 1,  2, 0, 13, 0, 0, 0, 50, 0, 2,
        2, 0, 18, 0, 0, 0, 50, 0, 1,  2, 0, 25, 0, 0, 0, 100, 0, 2,  2, 0, 34, 2, 0, 0, 180, 0, 3,
        3, 0, 0, 2, 0, 0, 0, 0, 0,  3, 0, 0, 4, 0, 0, 20, 0, 1,  3, 0, 1, 7, 0, 0, 40, 0, 2,
        3, 0, 3, 8, 0, 0, 40, 0, 1,  3, 0, 5, 11, 0, 0, 70, 0, 2,  3, 0, 8, 15, 0, 0, 120, 0, 3,
        4, 0, 0, 0, 2, 10, 0, 0, 0,  4, 0, 0, 0, 3, 20, 0, 10, 1,  4, 0, 0, 0, 5, 30, 0, 20, 2,
        4, 0, 0, 0, 5, 30, 0, 20, 1,  4, 5, 0, 0, 7, 45, 0, 40, 2,  4, 10, 0, 0, 10, 60, 0, 80, 3};
    /**
     * One name per equipment id, in the same order as equipmentStats: 9 weapons, then 6 each of
     * helmets, armor, shoes and accessories, 33 in all, so equipmentStats holds 33 × 9 = 297
     * values. A new piece needs its name here at the same position and nine stats there. If it
     * starts a new group of three, it also needs a price in equipmentPrices, whose 11 entries
     * cover ids 0 to 32 by id / 3; for example, id 20 reads price index 6, which is 6000.
     */
    public static String[] equipmentNames = {
        "\u5de6\u8f6e\u624b\u67aa", "\u7cbe\u94a2\u5de6\u8f6e", "\u70c8\u7130\u5de6\u8f6e", "\u53cc\u7ba1\u730e\u67aa", "\u7cbe\u94a2\u730e\u67aa", "\u96f7\u9706\u730e\u67aa", "\u9b54\u5bfc\u6b65\u67aa", "\u79d8\u94f6\u6b65\u67aa", "\u5723\u5149\u6b65\u67aa",
        "\u76ae\u9769\u5e3d", "\u730e\u4eba\u5e3d", "\u75be\u98ce\u5e3d", "\u94c1\u76d4", "\u79d8\u94f6\u5934\u76d4", "\u9f99\u9cde\u5934\u76d4",
        "\u76ae\u7532", "\u786c\u76ae\u7532", "\u730e\u4eba\u6218\u8863", "\u9501\u5b50\u7532", "\u79d8\u94f6\u94e0\u7532", "\u9f99\u9cde\u94e0\u7532",
        "\u76ae\u9774", "\u8f7b\u4fbf\u9774", "\u75be\u98ce\u9774", "\u94c1\u9774", "\u79d8\u94f6\u6218\u9774", "\u5e7b\u5f71\u9774",
        "\u94dc\u6212\u6307", "\u94f6\u6212\u6307", "\u91d1\u6212\u6307", "\u730e\u4eba\u62a4\u7b26", "\u9b54\u6676\u62a4\u7b26", "\u661f\u8fb0\u62a4\u7b26"};
    // one per group (id / 3)
    public static int[] equipmentPrices = {500, 3000, 12000, 400, 5000, 600, 6000, 400, 4000, 800, 8000};
    /**
     * Item ids 0 to 17 in order: the six potions (0 to 5) and the two lowest gem grades (6 to 11
     * and 12 to 17). The price field of each is the third value of its itemData triple, so id 4
     * reads itemData[14] = 220 and id 12 reads itemData[38] = 3000. The entries are bytes, so ids
     * must stay below 128.
     */
    public static byte[] shopItems = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * The six top-grade gems, ids 24 to 29, one for each gem type 2 to 7. For these ids the
     * itemData price field holds a ticket count rather than gold: 5, 5, 8, 8, 6 and 10 for ids 24
     * to 29. The ticket itself is item 38.
     */
    public static byte[] exchangeItems = {24, 25, 26, 27, 28, 29};
    /**
     * Ids 2 and 5 are the largest HP and EN potions. Ids 18 to 23 are the third gem grade (6 + 6 ×
     * 2 through 11 + 6 × 2), one of each gem type.
     */
    public static byte[] featuredItems = {2, 5, 18, 19, 20, 21, 22, 23};
    /**
     * The last id of each slot: 8, 14, 20, 26 and 32 are the rare pieces of the top group of
     * weapons, helmets, armor, shoes and accessories. For example, equipmentStats from index 8 × 9
     * = 72 gives weapon 8 an attack of 100, crit 4%, crit damage 30%, EN 20 and three holes.
     */
    public static short[] featuredEquipment = {8, 14, 20, 26, 32};
    /**
     * Twelve ids, the fine and rare pieces of the upper groups. For weapons these are 4 and 5 from
     * group 3 to 5, and 7 and 8 from group 6 to 8. For every other slot they come from the top
     * group: 13 and 14, 19 and 20, 25 and 26, then 31 and 32. No normal piece appears here, and no
     * piece from the lowest group of any slot.
     */
    public static short[] lotteryPool = {4, 5, 7, 8, 13, 14, 19, 20, 25, 26, 31, 32};
    // 4 rows x 9 columns of skill ids, -1 empty
    public static byte[] skillTree = {
        0, 1, -1, 2, -1, 3, 4, -1, -1,
        5, 6, -1, 7, -1, 8, 9, -1, -1,
        -1, 10, -1, 11, -1, -1, 12, -1, -1,
        -1, -1, -1, 13, -1, -1, 14, -1, -1};
    // per cell: cells of the row above that must be learnt
    public static byte[][] skillPrerequisites = {
        {}, {}, {}, {}, {}, {}, {}, {}, {},
        {0}, {1}, {}, {3}, {}, {5}, {6}, {}, {},
        {}, {9, 10}, {}, {12}, {}, {}, {14, 15}, {}, {},
        {}, {}, {}, {21}, {}, {}, {24}, {}, {}};
    // 4 per skill: active, EN cost, player action, effect kind (active: 0 shot 1 hold 2 drain 3 buff 4 blast; passive: stat)
    public static byte[] skillData = {
        0, 0, 0, 0,  0, 0, 0, 5,  1, 5, 33, 0,  0, 0, 0, 2,  0, 0, 0, 6,
        0, 0, 0, 0,  0, 0, 0, 1,  1, 15, 39, 3,  0, 0, 0, 3,  0, 0, 0, 4,
        0, 0, 0, 5,  1, 25, 42, 4,  0, 0, 0, 2,  1, 12, 36, 1,  1, 20, 36, 2};
    // 9 per skill, value at level 1..9
    public static short[] skillValues = {
        2, 4, 6, 8, 10, 13, 16, 19, 22,
        20, 40, 60, 80, 100, 130, 160, 190, 220,
        150, 170, 190, 210, 230, 250, 270, 290, 310,
        1, 2, 3, 4, 5, 6, 8, 10, 12,
        10, 20, 30, 40, 50, 60, 75, 90, 105,
        5, 8, 11, 14, 17, 21, 25, 30, 35,
        2, 4, 6, 8, 10, 13, 16, 19, 22,
        5, 8, 11, 14, 18, 22, 26, 31, 36,
        1, 2, 3, 4, 5, 6, 7, 8, 10,
        5, 10, 15, 20, 25, 30, 40, 50, 60,
        50, 90, 130, 170, 210, 260, 310, 360, 420,
        100, 115, 130, 145, 160, 175, 190, 210, 230,
        3, 5, 7, 9, 11, 13, 16, 19, 22,
        3, 3, 4, 4, 5, 5, 6, 6, 7,
        20, 30, 40, 50, 60, 70, 80, 90, 100};
    /**
     * One level per skill id, 15 in all, matching the 15 four-byte rows of skillData and the 15
     * nine-value rows of skillValues; all levels are zero at start. Skill ids sit in skillTree
     * cells: skill 10 is cell 19 (row 2, column 1), and its skillPrerequisites entry {9, 10} names
     * cells, not skills, which here hold skills 5 and 6. The values cover levels 1 to 9, so skill
     * 2 at level 3 takes the third value of its row, 190.
     */
    public static byte[] skillLevels = new byte[15];
    // name, description per skill
    public static String[] skillTexts = {
        "\u67aa\u68b0\u7cbe\u901a", "\u88ab\u52a8\u6280\u80fd|\u719f\u7ec3\u638c\u63e1\u67aa\u68b0\u7684\u7528\u6cd5|\u653b\u51fb\u529b\u63d0\u53472~22\u70b9",
        "\u5f3a\u5065\u4f53\u9b44", "\u88ab\u52a8\u6280\u80fd|\u953b\u70bc\u8eab\u4f53\uff0c\u589e\u5f3a\u4f53\u8d28|HP\u4e0a\u9650\u63d0\u534720~220\u70b9",
        "\u5f3a\u529b\u5c04\u51fb", "\u4e3b\u52a8\u6280\u80fd|\u96c6\u4e2d\u529b\u91cf\u5c04\u51fa\u5f3a\u529b\u7684\u4e00\u67aa|\u9020\u6210150%~310%\u7684\u4f24\u5bb3|\u6d88\u80175\u70b9EN",
        "\u7075\u5de7\u8eab\u6cd5", "\u88ab\u52a8\u6280\u80fd|\u8eab\u6cd5\u66f4\u52a0\u8f7b\u76c8\u7075\u6d3b|\u56de\u907f\u63d0\u53471~12\u70b9",
        "\u7cbe\u795e\u96c6\u4e2d", "\u88ab\u52a8\u6280\u80fd|\u96c6\u4e2d\u7cbe\u795e\uff0c\u63d0\u5347\u80fd\u91cf\u50a8\u5907|EN\u4e0a\u9650\u63d0\u534710~105\u70b9",
        "\u5f39\u836f\u6539\u826f", "\u88ab\u52a8\u6280\u80fd|\u6539\u826f\u5b50\u5f39\u7684\u706b\u836f\u914d\u65b9|\u653b\u51fb\u529b\u63d0\u53475~35\u70b9",
        "\u94a2\u94c1\u610f\u5fd7", "\u88ab\u52a8\u6280\u80fd|\u610f\u5fd7\u5982\u94a2\u94c1\u822c\u575a\u5b9a|\u9632\u5fa1\u529b\u63d0\u53472~22\u70b9",
        "\u6218\u610f\u6fc0\u6602", "\u4e3b\u52a8\u6280\u80fd|\u6fc0\u53d1\u6218\u610f\uff0c\u4e00\u6bb5\u65f6\u95f4\u5185|\u653b\u51fb\u529b\u63d0\u53475~36\u70b9|\u6d88\u801715\u70b9EN",
        "\u7cbe\u51c6\u7784\u51c6", "\u88ab\u52a8\u6280\u80fd|\u7784\u51c6\u654c\u4eba\u7684\u8981\u5bb3|\u66b4\u51fb\u51e0\u7387\u63d0\u53471%~10%",
        "\u5f31\u70b9\u6d1e\u5bdf", "\u88ab\u52a8\u6280\u80fd|\u770b\u7a7f\u654c\u4eba\u7684\u5f31\u70b9|\u66b4\u51fb\u500d\u6570\u63d0\u53475%~60%",
        "\u4e0d\u5c48\u4e4b\u9b42", "\u88ab\u52a8\u6280\u80fd|\u6c38\u4e0d\u5012\u4e0b\u7684\u730e\u4eba\u4e4b\u9b42|HP\u4e0a\u9650\u63d0\u534750~420\u70b9",
        "\u7206\u88c2\u5f39", "\u4e3b\u52a8\u6280\u80fd|\u5c04\u51fa\u4f1a\u7206\u70b8\u7684\u5b50\u5f39|\u5bf9\u753b\u9762\u5185\u6240\u6709\u654c\u4eba\u9020\u6210|100%~230%\u7684\u4f24\u5bb3|\u6d88\u801725\u70b9EN",
        "\u5e7b\u5f71\u6b65", "\u88ab\u52a8\u6280\u80fd|\u5982\u5e7b\u5f71\u822c\u8eb2\u907f\u653b\u51fb|\u56de\u907f\u63d0\u53473~22\u70b9",
        "\u675f\u7f1a\u5f39", "\u4e3b\u52a8\u6280\u80fd|\u5c04\u51fa\u9b54\u6cd5\u9501\u94fe\u675f\u7f1a\u654c\u4eba|\u4f7f\u654c\u4eba\u4e00\u6bb5\u65f6\u95f4\u5185\u65e0\u6cd5\u884c\u52a8|\u7b49\u7ea7\u8d8a\u9ad8\u675f\u7f1a\u8d8a\u4e45|\u6d88\u801712\u70b9EN",
        "\u6c72\u53d6\u5c04\u7ebf", "\u4e3b\u52a8\u6280\u80fd|\u6301\u7eed\u6c72\u53d6\u654c\u4eba\u7684\u751f\u547d|\u6301\u7eed\u9020\u6210\u4f24\u5bb3\uff0c\u7b49\u7ea7\u8d8a\u9ad8|\u6c72\u53d6\u8d8a\u591a|\u6d88\u801720\u70b9EN"};
    // 9 per monster kind: stamina, attack, defense, agility, exp, speed, gold, drop %, drop item (-1 none); 6 = boss
    public static short[] monsterStats = {
        60, 8, 1, 1, 8, 1, 10, 30, 30,
        120, 14, 3, 3, 15, 2, 20, 25, 31,
        200, 22, 5, 8, 26, 3, 35, 25, 32,
        350, 32, 10, 5, 45, 1, 60, 20, 33,
        600, 45, 18, 6, 75, 2, 100, 20, 34,
        900, 60, 25, 10, 120, 2, 160, 15, 35,
        8000, 90, 35, 12, 1500, 2, 3000, 100, 36};
    // pairs: chest map id, reward equipment id
    public static short[] mapLevels = {1, 1, 2, 16, 10, 10, 22, 4, 23, 28, 25, 18, 33, 25, 41, 8};
    /**
     * Eight flags, all false at start, the same count as the pairs in mapLevels (16 values). The
     * map ids in mapLevels reach 41, which is beyond this array's range of 0 to 7.
     */
    public static boolean[] visitedMaps = new boolean[8];
    /**
     * Five names, at indices 0 to 4. GameWorld.loadMap sets currentArea from the third word of
     * each map file, and only a value in that range has a name here.
     */
    public static String[] areaNames = {"\u5723\u9c81\u5361\u6751", "\u8299\u857e\u96c5\u5e73\u539f", "\u5e7d\u6697\u68ee\u6797", "\u53e4\u4ee3\u9057\u8ff9", "\u9b54\u6cd5\u9635\u796d\u575b"};
    // 3 steps x (title, text)
    public static String[] storyTexts = {
        "\u9b54\u6cd5\u9635", "\u6751\u957f\uff1a\u5b69\u5b50\uff0c\u6700\u8fd1\u68ee\u6797\u91cc\u51fa\u73b0\u4e86\u5947\u602a\u7684\u9b54\u6cd5\u9635\uff0c\u9b54\u7269\u4e0d\u65ad\u4ece\u91cc\u9762\u6d8c\u51fa\u6765\uff0c\u6751\u6c11\u4eec\u90fd\u4e0d\u6562\u51fa\u95e8\u4e86\u3002|\u4f60\u5df2\u7ecf\u662f\u4e00\u540d\u9b54\u7269\u730e\u4eba\u4e86\uff0c\u613f\u610f\u53bb\u68ee\u6797\u8c03\u67e5\u9b54\u6cd5\u9635\u5417\uff1f",
        "\u63a5\u53d7\u59d4\u6258", "\u4f60\u63a5\u4e0b\u4e86\u6751\u957f\u7684\u59d4\u6258\u3002|\u9b54\u7269\u7684\u6e90\u5934\u5c31\u5728\u68ee\u6797\u6df1\u5904\u7684\u9b54\u6cd5\u9635\uff0c\u6d88\u706d\u6cbf\u9014\u7684\u9b54\u7269\uff0c\u627e\u5230\u9b54\u6cd5\u9635\u7684\u79d8\u5bc6\u5427\uff01",
        "\u795e\u79d8\u4f20\u9001", "\u4f60\u62d2\u7edd\u4e86\u6751\u957f\u7684\u59d4\u6258\u3002|\u5c31\u5728\u8fd9\u65f6\uff0c\u811a\u4e0b\u7a81\u7136\u4eae\u8d77\u4e86\u4e00\u9053\u9b54\u6cd5\u9635\uff0c\u8000\u773c\u7684\u5149\u8292\u8fc7\u540e\uff0c\u4f60\u88ab\u4f20\u9001\u5230\u4e86\u4e00\u4e2a\u964c\u751f\u7684\u5730\u65b9\u2026\u2026"};
    /**
     * One declaration for all the menu, prompt and message tables. Each is read by position, so
     * inserting or removing a string shifts every later index in that table. The counts are:
     * tabNames 7, statLabels 10, systemMessages 4, skillMessages 5, shopMenuOptions 5,
     * specialMenuLabels 8, lotteryTexts 6, inlayTexts 5, shopTexts 10, itemUseTexts 6 and
     * toastTexts 8.
     */
    public static String[] tabNames = {"\u72b6\u6001", "\u9053\u5177", "\u88c5\u5907", "\u6280\u80fd", "\u5730\u56fe", "\u5267\u60c5", "\u7cfb\u7edf"},
        statLabels = {"\u653b\u51fb", "\u9632\u5fa1", "\u56de\u907f", "\u66b4\u51fb", "\u66b4\u4f24", "\u5c04\u51fb", "\u5f3a\u58ee", "\u654f\u6377", "\u7cbe\u51c6", "\u5269\u4f59"},
        systemMessages = {"\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f", "\u786e\u5b9a\u5206\u914d\u5c5e\u6027\u70b9\u5417\uff1f", "\u6b63\u5728\u4fdd\u5b58...", "\u4fdd\u5b58\u6210\u529f"},
        skillMessages = {"\u9700\u8981\u5148\u5b66\u4f1a\u524d\u7f6e\u6280\u80fd", "\u6280\u80fd\u70b9\u4e0d\u8db3", "\u8be5\u6280\u80fd\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7", "\u786e\u5b9a\u5b66\u4e60\u8be5\u6280\u80fd\u5417\uff1f", "\u5c1a\u672a\u5b66\u4f1a\u8be5\u6280\u80fd\uff0c\u65e0\u6cd5\u8bbe\u7f6e"},
        shopMenuOptions = {"\u8d2d\u4e70", "\u51fa\u552e", "\u5356\u88c5\u5907", "\u5151\u6362", "\u62bd\u5956"},
        specialMenuLabels = {"\u7cbe\u54c1\u88c5\u5907", "\u7cbe\u54c1\u9053\u5177", "\u5b8c\u5168\u6062\u590d", "\u6280\u80fd\u70b9+3", "\u5c5e\u6027\u70b9+9", "\u91d1\u5e01+50000", "\u5151\u6362\u5238x10", "\u968f\u8eab\u5546\u5e97"},
        lotteryTexts = {"\u62bd\u5956\u89c4\u5219\uff1a|\u6bcf\u6b21\u62bd\u5956\u82b1\u8d3930000\u91d1\u5e01\uff0c\u968f\u673a\u83b7\u5f97\u4e00\u4ef6\u88c5\u5907\uff0c\u6709\u673a\u4f1a\u62bd\u4e2d\u7a00\u6709\u7684\u7d2b\u8272\u88c5\u5907\uff01|\u6309\u786e\u8ba4\u952e\u62bd\u5956\uff0c\u6309\u8fd4\u56de\u952e\u79bb\u5f00\u3002",
            "\u62bd\u5956\u4e2d...", "\u606d\u559c\u83b7\u5f97\uff1a", "\u5e78\u8fd0\u62bd\u5956", "\u91d1\u5e01\u4e0d\u8db3", "\u80cc\u5305\u5df2\u6ee1\uff0c\u5956\u54c1\u6389\u843d\u5728\u811a\u4e0b"},
        inlayTexts = {"\u9009\u62e9\u8981\u9576\u5d4c\u7684\u88c5\u5907", "\u9576\u5d4c", "\u6ca1\u6709\u7a7a\u4f59\u7684\u5b54", "\u9576\u5d4c\u6210\u529f", "\u91d1\u5e01\u4e0d\u8db3\uff0c\u9700\u8981100\u91d1\u5e01"},
        equipMessages = {"\u88c5\u5907\u80cc\u5305\u5df2\u6ee1\uff0c\u65e0\u6cd5\u5378\u4e0b", "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f"},
        skillOptions = {"\u5b66\u4e60", "\u8bf4\u660e", "\u8bbe\u5feb\u6377\u952e"},
        systemMenuLabels = {"\u7279\u6b8a\u83dc\u5355", "\u4fdd\u5b58\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"},
        softKeyLabels = {"\u786e\u5b9a", "\u8fd4\u56de"},
        shopTexts = {"\u91d1\u5e01\u4e0d\u8db3", "\u8be5\u7269\u54c1\u5df2\u670999\u4e2a", "\u91d1\u5e01\uff1a", "\u603b\u8ba1\uff1a", "\u4ee5", "\u91d1\u5e01\u5356\u51fa\uff1f", "\u5151\u6362\u5238\u4e0d\u8db3", "\u82b1\u8d39", "\u5f20\u5151\u6362\u5238\u5151\u6362\uff1f", "\u80cc\u5305\u5df2\u6ee1"},
        itemUseTexts = {"\u5f53\u524d", "HP", "\u6062\u590d", "EN", "\uff0c\u662f\u5426\u4f7f\u7528\uff1f", "\u9576\u5d4c\u9700\u8981100\u91d1\u5e01\uff0c\u662f\u5426\u7ee7\u7eed\uff1f"},
        weaponSlotOptions = {"\u8bf4\u660e", "\u5378\u4e0b"}, armorSlotOptions = {"\u8bf4\u660e", "\u5378\u4e0b"},
        skillShortcutOptions = {"\u5feb\u6377\u952e1", "\u5feb\u6377\u952e3", "\u5feb\u6377\u952e7", "\u5feb\u6377\u952e9"},
        shortcutOptions = {"\u5feb\u6377\u952e*", "\u5feb\u6377\u952e#"}, sellEquipOptions = {"\u51fa\u552e", "\u8bf4\u660e"}, innOptions = {"\u4f11\u606f", "\u4fdd\u5b58"},
        gemOptions = {"\u9576\u5d4c", "\u4e22\u5f03"}, equipItemOptions = {"\u88c5\u5907", "\u8bf4\u660e", "\u6574\u7406", "\u4e22\u5f03"}, emptyItemOptions = {"\u6574\u7406"},
        consumableOptions = {"\u4f7f\u7528", "\u8bbe\u5feb\u6377\u952e", "\u4e22\u5f03"},
        toastTexts = {"", "\u83b7\u5f97\u9053\u5177\uff1a", "\u83b7\u5f97\u88c5\u5907\uff1a", "\u9053\u5177\u80cc\u5305\u5df2\u6ee1", "\u88c5\u5907\u80cc\u5305\u5df2\u6ee1", "\u8d2d\u4e70\u5931\u8d25\uff0c\u672a\u83b7\u5f97\u7269\u54c1", "\u7b49\u7ea7\u63d0\u5347\uff01", "EN\u4e0d\u8db3"};

    /**
     * Reads the first of an item's three values, so id 7 reads itemData[21] = 3 and id 38 reads
     * itemData[114] = 8. Valid ids are 0 to 38; a larger or a negative id throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getItemType(int itemId) { return itemData[itemId * 3]; }

    /**
     * Reads the first of an item's nine values, the slot, which is 0 to 4: id 9 reads
     * equipmentStats[81] = 1, and id 32 reads index 288 = 4. Ids run from 0 to 32; any other id
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int getEquipmentSlot(int equipId) { return equipmentStats[equipId * 9]; }
}
