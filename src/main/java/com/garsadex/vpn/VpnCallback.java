package com.garsadex.vpn;

/**
 * VPN回调接口
 */
public interface VpnCallback {
	int VPN_STATUS_UNSTART = 0; //VPN未启动（尚未初始化）
	int VPN_STATUS_INITING = 1; //VPN正在初始化中
	int VPN_STATUS_INIT_OK = 2; //VPN初始化完成
	int VPN_STATUS_LOGINING = 3; //VPN正在登录
	int VPN_STATUS_RELOGIN = 4; //VPN正在重新登录
	int VPN_STATUS_OK = 5; //VPN已连接成功
	int VPN_STATUS_EXITING = 6; //VPN正在退出
	
	int RESULT_VPN_NONE = 0; //无错误
	int RESULT_VPN_INIT_SUCCESS = 1; //初始化成功
	int RESULT_VPN_AUTH_SUCCESS = 2; //认证成功
	int RESULT_VPN_AUTH_FAIL = -1; //认证失败
	int RESULT_VPN_INIT_FAIL = -2; //初始化失败
	int RESULT_VPN_AUTH_LOGOUT = 3; // 断开VPN
	
	int AUTH_TYPE_SMS = 2; //短信认证
	int AUTH_TYPE_SMS1 = 3; //短信认证
	int AUTH_TYPE_CERTIFICATE = 0; //证书认证
	int AUTH_TYPE_PASSWORD = 1; //用户名+密码认证
	int AUTH_TYPE_HARDID = 4; //标识码认证
	int AUTH_TYPE_RADIUS = 6; //Radius认证
	int AUTH_TYPE_USBKEY = 5; //USBKEY认证
	int AUTH_TYPE_TOKEN = 7; //Token认证
	int AUTH_TYPE_TWF = 16; //统一认证接口
	int AUTH_TYPE_NONE = 17; //无acitvity界面认证
	
	String AUTH_WITH_RND_CODE = "RNDCode.Enable";
	String SET_RND_CODE_STR = "NamePasswordAuth.svpn_rand_code";
	String GET_RND_IMAGE = "FirstAuth.RNDIMG";
	
	//以下随机验证码验证过程中的错误码
	String AUTH_CONNECT_TIME_OUT = "Auth.Connect.timeout"; //连接超时，具体描述见value内容
	String AUTH_RND_CODE_CALL_BACK = "RNDCode.CallBack"; //登陆成功后，第一次鉴权响应
	
	/** 第二次鉴权属性 */
	String SMS_AUTH_CODE = "Message.Auth.Code"; //短信认证码
	String CERT_PEM_KEY_FILE_NAME = "CertAuth.Certs.PEM.KeyFile"; //pem私钥文件
	String CERT_PEM_CERT_FILE_NAME = "CertAuth.Certs.Cert.KeyFile"; //证书文件
	String CERT_PEM_CERT_CONTENT = "CertAuth.Certs.Cert.KeyConten"; //证书内容
	String CERT_PEM_KEY_CONTENT = "CertAuth.Certs.PEM.KeyConten"; //PEM密钥内容
	String CERT_P12_FILE_NAME = "CertAuth.Certs.P12File"; //p12证书
	String CERT_PASSWORD = "CertAuth.Certs.PassWord"; //证书口令
	String PASSWORD_AUTH_PASSWORD = "NamePasswordAuth.password"; //用户名认证方式密码
	String PASSWORD_AUTH_USERNAME = "NamePasswordAuth.name"; //用户名认证方式用户名
	String HARDID_AUTH_HARDID = "HardIdAuth.harid"; //硬件标识认证密码

	/**
	 * VPN返回的数据回调
	 * @param data 接收到的数据
	 */
	void onDataReceived(byte[] data);
	
	/** VPN状态变化的回调
	 * @param state VPN当前的状态（VPN_STATUS_*）
	 * @param info VPN状态改变带的附加信息（RESULT_VPN_*）。当state不为正常且info也不为成功的时，以info为先。
	 * @note 跟VPN密切相关的两个状态有初始化成功状态，VPN连接状态。初始化成功后，VPN的功能才能使用。VPN连接成功后，方可使用VPN的操作。
	 */
	void onStatusChanged(int state,int info);
	
}
