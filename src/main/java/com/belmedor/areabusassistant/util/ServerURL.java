/*
 * Builds the full address of every remote endpoint the app calls by joining one of three base
 * addresses with a fixed path, once, when the class is first initialized. The three bases come
 * from JVM system properties, with built-in defaults if a property is not set. Every other field
 * is derived from them by string concatenation. Callers read the fields directly; nothing here
 * sends a request or checks that a server answers.
 */
package com.belmedor.areabusassistant.util;

public class ServerURL {

    public static final String IP_MAIN = System.getProperty("areabus.ip_main", "http://203.0.113.10:10583");
    /**
     * Unlike the other two bases, this default already ends in a path, so the map-service paths
     * below are appended after "/iserver/services" rather than at the server root.
     */
    public static final String IP_MAP = System.getProperty("areabus.ip_map", "http://203.0.113.10:10521/iserver/services");
    /**
     * Has the same default as IP_MAIN but reads its own property, so the two bases can point at
     * different servers and stay identical when neither property is set.
     */
    public static final String IP_CUSTOMBUS = System.getProperty("areabus.ip_custombus", "http://203.0.113.10:10583");

    /**
     * 底图
     */
    public static String url_map = IP_MAP
            + "/map-mongodb/rest/maps/China";

    /**
     * These fields are not final, so code that reassigns one changes it for every later reader.
     * Reassigning one field leaves the others unchanged, since each was built from IP_MAP at load
     * time.
     */
    public static String url_getpoilike = IP_MAP
            + "/data-TrafficAnalystPOI/rest/data";

    public static String url_mapTraffic = IP_MAP
            + "/traffictransferanalyst-TM411381/restjsr/traffictransferanalyst/transferNetwork-TM411381";

    public static String url_excutePath = IP_MAP
            + "/transportationanalyst-TM411381/rest/networkanalyst/RoadNetwork@TM411381";
    public static String url_poisearch = IP_MAP
            + "/map-China2014spr/rest/maps/China";

    //反向POI地址检索服务
    public static String url_poitoAddress = IP_MAP
            + "/map-TrafficAnalystPOI/rest/maps/TrafficAnalystPOI";
	public static String url_feedBack = IP_MAIN + "/WifiBusInterface/transfer/guest!sendMsg.action"; // 意见反馈
	public static String url_queryBusRunMsg = IP_MAIN + "/WifiBusInterface/transfer/bus!queryBusRunMsg.action"; // 线路到站信息查询
	public static String url_naoling = IP_MAIN + "/WifiBusInterface/transfer/bus!getBusCome.action";
	public static String url_getComfortLine = IP_MAIN + "/WifiBusInterface/transfer/line!getComfortLine.action";
	public static String url_getAllLines = IP_MAIN + "/WifiBusInterface/transfer/line!getAllLines.action"; // 获取所有线路
	public static String url_getLineLike = IP_MAIN + "/WifiBusInterface/transfer/line!getLineLike.action"; // 根据关键字，获取关联线路
	public static String url_getStationLike = IP_MAIN + "/WifiBusInterface/transfer/station!getStationLike.action"; // 根据关键字，获取关联站点
	public static String url_getpassLine = IP_MAIN + "/WifiBusInterface/transfer/station!getPassLine.action"; // 根据站点获取途经线路
	public static String url_getNearLine = IP_MAIN + "/WifiBusInterface/transfer/line!getNearLine.action"; // 获取周边线路
	public static String url_getNearStation = IP_MAIN + "/WifiBusInterface/transfer/station!getNearStation.action"; // 获取附近站点
	public static String url_getLineAll = IP_MAIN + "/WifiBusInterface/transfer/line!getLineAll.action"; // 获取线路
	public static String url_getLine = IP_MAIN + "/WifiBusInterface/transfer/line!getLine.action"; // 获取线路
	public static String url_getBusWaiting = IP_MAIN + "/WifiBusInterface/transfer/bus!WaitBusLine.action"; // 候车线路
	public static String url_getAway = IP_MAIN + "/WifiBusInterface/transfer/line!getAway.action";

	public static String url_queryRoadState = IP_MAIN + "/WifiBusInterface/transfer/bus!queryRoadState.action"; // 查询路况信息

	/**
	 * The news, news-count and update endpoints use a different path root on the IP_MAIN server
	 * than the transfer endpoints above.
	 */
	public static String url_news = IP_MAIN
			+ "/WifiMobileLbs/lbs/portal!toNewsList.action";// 获取新闻列表

	public static String url_newcount = IP_MAIN
			+ "/WifiMobileLbs/lbs/portal!queryNewsCount.action";// 获取新闻数量

	public static String url_update = IP_MAIN
            + "/WifiMobileLbs/lbs/portal!getApp.action";// 版本更新
	public static String querySectionLine = IP_MAIN + "/WifiBusInterface/transfer/line!querySectionLine.action"; // 分段线路到站信息查询

	/**
	 * From here on, the endpoints use IP_CUSTOMBUS with ".php" paths under "/interface/", except
	 * getTicket below.
	 */
	public static String url_login = IP_CUSTOMBUS + "/interface/login!login.php";// 登录

	public static String url_regist = IP_CUSTOMBUS
			+ "/interface/login!register.php";// 注册
	public static String url_getRecruitLines = IP_CUSTOMBUS
			+ "/interface/shuttleBus!queryZMZopenLine.php";// 招募中的线路
	public static String url_getTempLines = IP_CUSTOMBUS
			+ "/interface/shuttleBus!lineTempQuery.php";// 远期线路

	public static String url_getTempLinesDetail = IP_CUSTOMBUS
			+ "/interface/shuttleBus!queryLineTempById.php";// 远期线路详情

	public static String url_getOpenedLines_tuijian = IP_CUSTOMBUS
			+ "/interface/shuttleBus!queryYkOpenLine.php";// 已开推荐线路

	public static String url_getRecruitLines_tuijian = IP_CUSTOMBUS
			+ "/interface/shuttleBus!queryZMOpenLine.php";// 招募推荐线路
	public static String url_getLineDetail = IP_CUSTOMBUS
			+ "/interface/shuttleBus!lxDetailList.php";// 线路详情
	public static String url_getOpenLines = IP_CUSTOMBUS
			+ "/interface/shuttleBus!queryYKTopenLine.php";// 已开线路
	public static String url_getUserByUserInfo = IP_CUSTOMBUS
			+ "/interface/login!queryCustomer.php";// 用户
	public static String url_updateUser = IP_CUSTOMBUS
			+ "/interface/login!editCustomer.php";// 修改用户信息
	public static String url_updatePassword = IP_CUSTOMBUS
			+ "/interface/login!updatePassword.php";// 修改密码
	public static String url_resetpsw = IP_CUSTOMBUS
			+ "/interface/login!retrievePassword.php";// 重置密码
	public static String url_merge = IP_CUSTOMBUS
			+ "/interface/shuttleBus!merge.php";// 拼座
	public static String url_queryOrders = IP_CUSTOMBUS
			+ "/interface/personalCenter!toOrder.php";// 订单查询
	public static String url_getGrouporderOrder = IP_CUSTOMBUS
			+ "/interface/charteredBus!getGrouporderOrder.php";// 拼车订单
	public static String url_getGrouporderOrderInfo = IP_CUSTOMBUS
			+ "/interface/charteredBus!getGrouporderOrderInfo.php";// 拼车详情
	/**
	 * Adds a "/dzgj_back" segment before "/interface", so it resolves to a different path root on
	 * the same IP_CUSTOMBUS host than its neighbours.
	 */
	public static String getTicket = IP_CUSTOMBUS
			+ "/dzgj_back/interface/ticket!getTicket.php";
	public static String url_announcement = IP_CUSTOMBUS
			+ "/interface/notices!mobileFwzzQuery.php";
	public static String url_notice = IP_CUSTOMBUS
			+ "/interface/notices!mobileTzggQuery.php";
	public static String url_toCharteredBus = IP_CUSTOMBUS
			+ "/interface/charteredBus!toCharteredBus.php";// 发布包车
	public static String url_order = IP_CUSTOMBUS
			+ "/interface/linePay!toMobile.php";// 订单
	public static String url_myorders = IP_CUSTOMBUS
			+ "/interface/shuttleBus!toMobileOrder.php";// 我的订单
	public static String url_chinaSms = IP_CUSTOMBUS
			+ "/interface/login!smsyzm.php";//验证码
	public static String url_findpswSms = IP_CUSTOMBUS
			+ "/interface/login!retrieveSysYzm.php";//找回密码验证码
	public static String url_queryOrderByCorderNo = IP_CUSTOMBUS
			+ "/interface/personalCenter!queryOrderByCorderNo.php";
	public static String url_getCharteredBus = IP_CUSTOMBUS
			+ "/interface/charteredBus!getCharteredBus.php";
	public static String url_addGrouporder = IP_CUSTOMBUS
			+ "/interface/charteredBus!addGrouporder.php";//增加包车
	public static String url_getImgPathById = IP_CUSTOMBUS
			+ "/interface/charteredBus!getImgPathById.php";//图片路径
	public static String url_lineSearch = IP_CUSTOMBUS
			+ "/interface/shuttleBus!search.php";//线路查询

	public static String url_listStreet = IP_CUSTOMBUS
			+ "/interface/shuttleBus!listStreet.php";//街道列表
	/**
	 * These four reporting endpoints go back to IP_MAIN and share the "/WifiBusInterface/ana/"
	 * path. Static fields initialize in textual order, and naming a base before its declaration
	 * would not compile, so the three bases must stay at the top.
	 */
	public static String url_sendLocation = IP_MAIN
			+ "/WifiBusInterface/ana/sendLocation.action";//手机上报位置
	public static String url_sendLineStation = IP_MAIN
			+ "/WifiBusInterface/ana/sendLineStation.action";// 手机上报选择站点
	public static String url_sendWaitAttention = IP_MAIN
			+ "/WifiBusInterface/ana/sendWaitAttention.action";// 手机点击留意按钮
	public static String url_sendTransfer = IP_MAIN
			+ "/WifiBusInterface/ana/sendTransfer.action";//手机点击车牌切换乘车按钮
}
