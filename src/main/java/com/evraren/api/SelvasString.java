/*
 * Maps a fixed set of integer message keys to user-facing text in one of several languages. The
 * public int constants are indices into parallel String arrays, one array per language, and each
 * array holds the messages in the same order. getString reads the current language string from the
 * SelvasUserInfoClass singleton and checks it against a fixed chain of codes. It picks the first
 * table whose code appears anywhere in that string and returns the entry at the key. A null
 * language, a language matching no code, or an exception during the lookup all lead to the en
 * table.
 */
package com.evraren.api;

import com.evraren.internal.info.SelvasUserInfoClass;

/**
 * Every member is static, so callers write calls such as
 * SelvasString.getString(SelvasString.se_str_OK) without creating an instance. Nothing in the
 * class writes to the tables after class initialization, so calls need no particular order.
 */
public class SelvasString {
	/**
	 * Each constant is a position in the language arrays, not a resource id:
	 * getString(se_str_CANCEL) returns element 1 of the chosen table. The values run without gaps
	 * from 0 to 44, so each table needs 45 strings in this order. Inserting a string anywhere
	 * except the end shifts every later key onto the wrong text.
	 */
	public static final int se_str_OK 										= 0;
	public static final int se_str_CANCEL 									= 1;
	public static final int se_str_ERROR 									= 2;
	public static final int se_str_CLOSE 									= 3;
	public static final int se_str_RETRY 									= 4;
	public static final int se_str_CANNOT_SEND_SMS 							= 5;
	public static final int se_str_SUCCESS_SEND_SMS 						= 6;
	public static final int se_str_FAIL_SEND_SMS							= 7;	
	public static final int se_str_CHECK_USIM								= 8;
	public static final int se_str_INVALID_PARAMETER						= 9;
	public static final int se_str_USER_CANCEL								= 10;
	public static final int se_str_REQUEST_IN_PROGRESS						= 11;
	public static final int se_str_UNKNOWN_ERROR							= 12;
	public static final int se_str_HTTP_REQUEST_FAIL						= 13;
	/**
	 * The text at index 14 carries a %1$d placeholder in every table, and getString returns it
	 * unformatted. The caller has to pass it through String.format with an integer argument. For
	 * example, formatting the en entry with 3 gives "Page loading error. (Error code:3)".
	 */
	public static final int se_str_WEBVIEW_ERROR_MSG						= 14;
	public static final int se_str_CAMERA									= 15;
	public static final int se_str_GALLERY									= 16;
	public static final int se_str_DELETE									= 17;
	public static final int se_str_REQUEST_SUCCESS							= 18;
	public static final int se_str_RESEND_AUTH_EMAIL						= 19;
	public static final int se_str_RESEND_AUTH_EMAIL_MSG					= 20;
	public static final int se_str_NETWORK_ERROR							= 21;
	/**
	 * Indices 22 to 25 hold the same English sentences in every table. These four keys therefore
	 * give English text whichever language table is selected.
	 */
	public static final int gamehelper_sign_in_failed						= 22;
	public static final int gamehelper_app_misconfigured					= 23;
	public static final int gamehelper_license_failed						= 24;
	public static final int gamehelper_unknown_error						= 25;
	public static final int se_str_CAUTION									= 26;
	/**
	 * The text at index 27 contains a %s placeholder inside parentheses in every table, so it
	 * needs String.format with one string argument before display. Index 28, the next key, has no
	 * placeholder and can be shown as returned.
	 */
	public static final int se_str_desc_CHANGE_ACCOUNT_1					= 27;
	public static final int se_str_desc_CHANGE_ACCOUNT_2					= 28;
	public static final int se_str_CANCEL_CHANGE_ACCOUNT					= 29;
	public static final int se_str_BLOCKED_NUMBER							= 30;
	public static final int se_str_IAB_NOT_INT								= 31;
	public static final int se_str_GP_NOT_INT								= 32;
	public static final int se_str_GP_LOGIN_SUCCESS							= 33;
	public static final int se_str_GP_LOGIN_FAIL							= 34;
	public static final int se_str_EVENT_DO_NOT_SHOW_TODAY					= 35;
	public static final int se_str_EVENT_LIST_TITLE							= 36;
	public static final int se_str_CONNECT_OTHER_GP							= 37;
	public static final int se_str_GP_FORCE_LOGIN							= 38;
	public static final int se_str_LOAD_GP_DATA								= 39;
	/**
	 * The key names here do not spell out the text they select. In the en table, index 39 gives
	 * "Restore your data", index 40 gives "Continue the current game" and index 41 gives "Connect
	 * to an account".
	 */
	public static final int se_str_CANCLE_GP_CONECT							= 40;
	public static final int se_str_GP_CONECT_TITLE							= 41;
	public static final int se_str_PREV_ACCOUNT_CONTENT						= 42;
	public static final int se_str_USE_PREV_ACCOUNT							= 43;
	/**
	 * This is the highest key, and each table ends with the text for index 44. A new key would
	 * take value 45, with a string appended to the end of every array so that all tables stay the
	 * same length.
	 */
	public static final int se_str_CREATE_NEW_ACCOUNT						= 44;
	
	
	
	/**
	 * getString returns this table when the language string contains "ko". Because this test is
	 * the first in the chain, the table also wins for any string that contains both "ko" and a
	 * code tested later. Its 45 entries follow the order of the constants above, so a key reads
	 * the same message here as in en.
	 */
	private static final String[] ko = new String[] {
		"확인", 
		"취소", 
		"에러",
		"닫기",
		"재시도",
		"SMS를 보낼 수 없는 단말입니다.",
		"SMS 보내기 성공",
		"SMS 보내기 실패",
		"USIM을 확인해주세요.",
		"파라미터 정보가 부족하거나 잘못되었습니다.",
		"사용자 취소",
		"요청이 처리중입니다.",
		"알 수 없는 오류가 발생하였습니다.",
		"서버에 연결할 수 없습니다.",
		"페이지 로딩중 오류가 발생을 하였습니다(오류코드:%1$d)",
		"사진촬영",
		"앨범에서 사진선택",
		"삭제",
		"시스템 요청 성공",
		"인증 메일 재발송",
		"이메일 계정확인을 위한 메일을 재발송 하시겠습니까?",
		"네트워크 오류가 발생을 하였습니다",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"주의",
			"(%s)에 기존 플레이 데이터가 저장되어 있습니다. 저장된 데이터를 불러오시겠습니까?\n\n*현재 진행중인 플레이 데이터는 삭제 됩니다.",
			"지금 로그인이 진행된 계정에 기존 플레이 데이터가 저장되어 있습니다. 저장된 데이터로 플레이 하시겠습니까?\n\n*현재 플레이 중인 데이터는 삭제 됩니다.",
			"계정 이메일 변경 취소",
			"유효하지 않은 전화번호 입니다.",
			"IAB가 초기화 되지 않앗습니다.",
			"Google Play Game 이 초기화 되지 않았습니다.",
			"Google Play Game 로그인 성공.",
			"Google Play Game 로그인 실패.",
			"오늘은 그만보기",
			"이벤트",
			"다른계정으로 로그인",
			"원활한 게임 진행을 위하여 Google Play Game 로그인이 필요합니다.",
			"저장된 데이터 불러오기",
			"진행중인 게임 이어하기",
			"계정 연결",
			"기존의 플레이 데이터가 저장되어 있습니다. 저장된 데이터를 불러오시겠습니까?\n* 새로 계정을 생성하면 기존 데이터는 삭제됩니다.",
			"기존 데이터 사용",
			"새 계정 생성"
   	}; 
	
	/**
	 * This is the fallback table. getString returns it for a null language, for a language that
	 * contains none of the tested codes, and after any exception in the lookup. Its length sets
	 * the valid key range in practice, because the final return in getString reads this array even
	 * when the first read failed. It has 45 entries, matching keys 0 to 44.
	 */
	private static final String[] en = new String[] {
		"Confirm", 
		"Cancel", 
		"Error",
		"Close",
		"Retry",
		"Device does not support SMS.",
		"SMS sending complete. ",
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.",
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo",
		"Select from Album",
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"Caution",
			"There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
			"Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
			"Cancel account email changing",
			"Invalid phone number",
			"IAB has not been initialized",
			"Google Play Game has not been initialized",
			"Google Play Game Login Succesful",
			"Google Play Game Login Failed",
			"No more notifications for today",
			"Event",
			"Login to a different account",
			"Please sign in again to load your game data.",
			"Restore your data",
			"Continue the current game",
			"Connect to an account",
			"Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
			"Use current data",
			"Create a new account"
   	}; 
	
	/**
	 * This table is selected when the language contains "zh" but not "ko". Since contains matches
	 * anywhere in the string, values such as "zh-CN" and "zh_TW" both land on this single table.
	 * Index 14 keeps the %1$d placeholder and index 27 keeps the %s placeholder, the same as the
	 * other tables.
	 */
	private static final String[] zh = new String[] {
		"确认", 
		"取消", 
		"错误",
		"关闭",
		"重试",
		"无法发送SMS的终端",
		"成功发送SMS",
		"发送SMS失败",
		"请重新确认USIM",
		"缺少参数或错误",
		"用户取消",
		"正在处理请求",
		"发生未知错误",
		"无法连接到服务器",
		"加载页面中发生了错误(错误代码:%1$d)",
		"拍照",
		"图库中选择照片",
		"删除",
		"系统请求成功",
		"重新发送认证邮件",
		"再次发送认证邮件",
		"发生网络错误",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"注意",
			"(%s)中保存了游戏数据。是否读取游戏数据？\n\n*将删除当前数据",
			"当前账号存储了之前游戏数据。是否用保存的数据进行游戏？\n\n即将删除运行中的游戏数据。",
			"取消修改邮箱",
			"无效的电话号码",
			"IAB未初始化",
			"Google Play Game\u00a0未初始化",
			"Google Play Game 登录成功",
			"Google Play Game 登录失败",
			"今天不再顯示",
			"活动",
			"其他账户登录",
			"享受更流畅的服务，需要登录Google Play Games。",
			"读取游戏数据",
			"继续上一次",
			"连接账户",
			"已有之前游戏的数据，是否要读取？\n* 如果新创建新的账号，原有的游戏数据会删除。",
			"原有数据",
			"创建新账号"
   	}; 
	
	/**
	 * This table is selected when the language contains "ja" and neither "ko" nor "zh". For
	 * example, "ja_JP" reaches this table at the third test in the chain. Entries keep the same
	 * index order, so se_str_CLOSE reads element 3 here as well.
	 */
	private static final String[] ja = new String[] {
		"確認", 
		"キャンセル", 
		"エラー",
		"閉じる",
		"再試行",
		"SMSを送信できない端末です。",
		"SMS転送完了",
		"SMS送信失敗",
		"USIMを確認してください。",
		"パラメータ情報が不足しているか、誤りがあります。",
		"使用者キャンセル",
		"リクエストを処理中です。",
		"不特定エラーが発生しました。",
		"サーバーに接続できません。",
		"ページのローディング中にエラーが発生しました。（エラーコード:%1$d）",
		"撮影",
		"アルバム",
		"削除",
		"システムリクエスト成功",
		"認証Email再試行",
		"Emailアカウント確認のためにEmailを再送信しますか？",
		"ネットワークエラー発生しました。",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"注意",
			"(%s)に既存プレイデータが保存されています。保存したデータを読み込みますか？\n\n※現在、プレイ中のデータは削除されます。",
			"現在ログインされているアカウントに既存プレイデータが保存されています。保存したデータでプレイしますか？\n\n現在、プレイ中のデータは削除されます。",
			"アカウントEmail変更をキャンセル",
			"有効ではない電話番号です。",
			"IABが初期化されていません。",
			"Google Play Gameが初期化されていません。",
			"Google Play Gameログイン成功",
			"Google Play Gameログイン失敗",
			"今日だけ閉じる",
			"イベント",
			"他のアカウントでログイン",
			"円滑なゲームプレイをするためにGoogle Play Gameログインが必要です。",
			"保存されているデータを読み込む",
			"プレイ中のデータで続ける",
			"アカウント連動",
			"既存プレイデータが保存されています。保存されたデータを読み込みますか？\n※新しいアカウントを生成すると既存データは削除されます。",
			"既存データを使用",
			"新しいアカウントを生成"
   	}; 
	
	/**
	 * This table is selected when the language contains "de" and none of "ko", "zh" or "ja". It is
	 * the fourth test in the chain, so a string containing both "ja" and "de" gets the ja table
	 * instead.
	 */
	private static final String[] de = new String[] {
		"Bestätigen", 
		"Abbrechen", 
		"Fehler",
		"Schließen",
		"Wiederholen",
		"Gerät unterstützt SMS nicht.",
		"SMS-Versand abgeschlossen.",
		"SMS-Versand fehlgeschlagen.",
		"Bitte überprüfe USIM",
		"Parameterinformationen sind unzureichend oder ungültig.",
		"Abbrechen durch Benutzer",
		"Anfrage wird bearbeitet.",
		"Unbekannter Fehler",
		"Kann keine Verbindung zum Server herstellen",
		"Seiten-Ladefehler. (Fehlercode:%1$d)",
		"Ein Foto aufnehmen",
		"Aus Album wählen",
		"Löschen",
		"Systemanforderung erfolgreich",
		"Authentifizierungs-E-Mail erneut senden.",
		"Möchtest du die Authentifizierungs-E-Mail erneut senden?",
		"Es ist ein Netzwerkfehler aufgetreten.",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"Vorsicht",
			"Es wurden Daten für (%s) gefunden. Möchten Sie diese Daten wiederherstellen?\n\n*Ihr aktueller Spielstand wird gelöscht, wenn Sie Ja drücken.",
			"Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
			"Wechsel der Konto-E-Mail abbrechen",
			"Ungültige Telefonnummer",
			"IAB wurde nicht initialisiert",
			"Google Play Game wurde nicht initialisiert",
			"Google Play Game-Anmeldung war erfolgreich",
			"Google Play Game-Anmeldung ist fehlgeschlagen",
			"Keine Benachrichtigungen für heute",
			"Ereignis",
			"Anderes Benutzerkonto anmelden",
			"Bitte melden Sie sich erneut an, um Ihre Spieldaten zu laden.",
			"Daten wiederherstellen",
			"Aktuelles Spiel fortsetzen",
			"Mit einem Benutzerkonto verbinden",
			"Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
			"Use current data",
			"Create a new account"
   	}; 
	
	
	/**
	 * This table is selected when the language contains "it" and none of the four codes tested
	 * before it. As with every table, it must stay exactly aligned with the constants, because
	 * getString indexes it directly without checking its length.
	 */
	private static final String[] it = new String[] {
		"Conferma", 
		"Annulla", 
		"Errore",
		"Chiudi",
		"Riprova",
		"Il dispositivo non supporta SMS.",
		"Invio SMS completato.",
		"Invio SMS fallito.",
		"Verificare USIM",
		"Informazioni parametro insufficienti o non valide.",
		"Annulla dall'utente",
		"Richiesta in corso.",
		"Errore sconosciuto",
		"Impossibile connettersi al server",
		"Errore di caricamento della pagina. (Codice errore:%1$d)",
		"Scatta foto",
		"Seleziona da Album",
		"Cancella",
		"Richiesta di sistema avvenuta con successo",
		"Rinvia email di autenticazione.",
		"Vuoi inviare nuovamente l’email di autenticazione?",
		"Si è verificato un errore di rete.",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"Attenzione",
			"Ci sono dati associati a (%s). Vuoi ripristinare quei dati?\n\n*Se scegli sì, i dati della partita attuale verranno cancellati.",
			"Previous play data exists in an account you log in now. Do you want to play with the data?\n\n*The data you are playing will be deleted.",
			"Annulla cambiamento account email",
			"Numero di telefono non valido",
			"IAB non è stato inizializzato",
			"Google Play Game non è stato inizializzato",
			"Accesso a Google Play Game avvenuto con successo",
			"Accesso a Google Play Game non riuscito",
			"Non ci sono altre notifiche per oggi",
			"Evento",
			"Effettua il login su un conto diverso",
			"Accedi nuovamente per caricare i dati di gioco.",
			"Ripristina i tuoi dati",
			"Continua la partita attuale",
			"Connettiti ad un account",
			"Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
			"Use current data",
			"Create a new account"
   	};
	
	/**
	 * This table is selected when the language contains "fr" and none of "ko", "zh", "ja", "de" or
	 * "it". Index 27 keeps the %s placeholder inside the parentheses, so the caller's
	 * String.format still places the argument there.
	 */
	private static final String[] fr = new String[] {
		"Confirmer", 
		"Annuler", 
		"Erreur",
		"Fermer",
		"Réessayer",
		"Le dispositif ne prend pas en charge les SMS.",
		"L’envoi de SMS est achevé.",
		"L’envoi de SMS a été échoué.",
		"Veuillez vérifier la carte USIM",
		"Les informations de paramètres sont insuffisantes ou non valides.",
		"Annulation par l’utilisateur",
		"Demande en cours de traitement.",
		"Erreur inconnue",
		"Impossible de se connecter au serveur",
		"Erreur de chargement de la page. (Code d'erreur :%1$d)",
		"Prendre une photo",
		"Sélectionner dans l’album",
		"Effacer",
		"Requête système réussie",
		"Renvoyer l’e-mail d'authentification.",
		"Souhaitez-vous renvoyer l'e-mail d’authentification ?",
		"Une erreur de réseau s’est produite.",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"Prudence",
			"Des données sont associées à (%s). Voulez-vous les restaurer ?\n\n*Si vous choisissez de répondre oui, les données du jeu actuel seront supprimées.",
			"Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
			"Annuler le changement de compte e-mail",
			"Numéro de téléphone invalide",
			"L’IAB n'a pas été initialisé",
			"Google Play Game n'a pas été initialisé",
			"Connexion à Google Play Game réussie",
			"La connexion à Google Play Game a échoué",
			"Plus de notification aujourd'hui",
			"Événement",
			"Se connecter à un compte différent",
			"Veuillez vous connecter à nouveau pour charger vos données de jeu.",
			"Restaurer vos données",
			"Continuer le jeu actuel",
			"Se connecter à un compte",
			"Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
			"Use current data",
			"Create a new account"
   	};
	
	/**
	 * This table is selected when the language contains "es" and none of the six codes tested
	 * earlier. Its continuation lines use deeper indentation than the other tables, but the
	 * entries remain one string per key in the same order.
	 */
	private static final String[] es = new String[] {
		"Confirmar", 
		"Cancelar", 
		"Error",
		"Cerrar",
		"Vuelva a intentar",
		"El dispositivo no es compatible con SMS.",
		"Envío de SMS completo.",
		"Envío de SMS ha fallado.",
		"Por favor compruebe USIM",
		"Información de parámetros es insuficiente o no válida.",
		"Cancelar por el usuario",
		"Petición en proceso.",
		"Error desconocido",
		"No se puede conectar al servidor",
		"Error carga de página. (Código de error:%1$d)",
		"Tome foto",
		"Seleccione del álbum",
		"Borrar",
		"Sistema solicita éxito",
		"Reenvíe correo electrónico de autenticación.",
		"¿Quiere volver a enviar correo electrónico de autenticación?",
		"Se ha producido un error de red.",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
				+ "Check that the package name and signing certificate "
				+ "match the client ID created in Developer Console."
				+ " Also, if the application is not yet published, "
				+ "check that the account you are trying to sign in with "
				+ "is listed as a tester account. See logs for more information.",
				"License check failed.",
				"Unknown error.",
				"Precaución",
				"Hay datos asociados a (%s). ¿Quieres restaurar esos datos?\n\n* Si seleccionas sí, se borrarán los datos actuales del juego.",
				"Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
				"Cancelar cambio de cuenta de correo electrónico",
				"Número de teléfono no válido",
				"IAB no se ha iniciado",
				"Google Play Game no se ha iniciado",
				"Entrada con éxito en Google Play Game",
				"Fallo de Entrada en Google Play Game", 
				"No más notificaciones por hoy", 
				"Evento", 
				"Iniciar sesión con una cuenta diferente", 
				"Por favor, inicie la sesión de nuevo para cargar los datos del juego.", 
				"Restaurar los datos", 
				"Continuar con la partida actual", 
				"Conectar a una cuenta", 
				"Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.", 
				"Use current data", 
				"Create a new account"
	};	
	
	/**
	 * This table is selected when the language contains "tr" and none of the seven earlier codes.
	 * Its entries are read by the same index arithmetic as every other table:
	 * getString(se_str_EVENT_LIST_TITLE) returns element 36.
	 */
	private static final String[] tr = new String[] {
		"Confirm", 
		"Cancel", 
		"Error",
		"Close",
		"Retry",
		"Device does not support SMS.",
		"SMS sending complete. ",
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.",
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo",
		"Select from Album",
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
				+ "Check that the package name and signing certificate "
				+ "match the client ID created in Developer Console."
				+ " Also, if the application is not yet published, "
				+ "check that the account you are trying to sign in with "
				+ "is listed as a tester account. See logs for more information.",
				"License check failed.",
				"Unknown error.",
				"Caution",
				"There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
				"Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
				"Cancel account email changing",
				"Invalid phone number",
				"IAB has not been initialized",
				"Google Play Game has not been initialized",
				"Google Play Game Login Succesful",
				"Google Play Game Login Failed",
				"",
				"Event",
				"Login to a different account",
				"Please sign in again to load your game data.",
				"Restore your data",
				"Continue the current game",
				"Connect to an account",
				"Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
				"Use current data",
				"Create a new account"
   	};	
	
	/**
	 * This table is selected when the language contains "pt" and none of the eight codes tested
	 * before it. For example, "pt_BR" matches no earlier code and reaches this branch.
	 */
	private static final String[] pt = new String[] {
		"Confirm", 
		"Cancel", 
		"Error",
		"Close",
		"Retry",
		"Device does not support SMS.",
		"SMS sending complete. ",
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.",
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo",
		"Select from Album",
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"Caution",
			"There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
			"Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
			"Cancel account email changing",
			"Invalid phone number",
			"IAB has not been initialized",
			"Google Play Game has not been initialized",
			"Google Play Game Login Succesful",
			"Google Play Game Login Failed",
			"Sem outras notificação por hoje",
			"Event",
			"Login to a different account",
			"Please sign in again to load your game data.",
			"Restore your data",
			"Continue the current game",
			"Connect to an account",
			"Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
			"Use current data",
			"Create a new account"
   	};	
	
	/**
	 * This table is selected when the language contains "pl" and none of the nine codes tested
	 * earlier in getString.
	 */
	private static final String[] pl = new String[] {
		"Confirm", 
		"Cancel", 
		"Error",
		"Close",
		"Retry",
		"Device does not support SMS.",
		"SMS sending complete. ",
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.",
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo",
		"Select from Album",
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"Caution",
			"There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
			"Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
			"Cancel account email changing",
			"Invalid phone number",
			"IAB has not been initialized",
			"Google Play Game has not been initialized",
			"Google Play Game Login Succesful",
			"Google Play Game Login Failed",
			"Nie wyświetlaj już dziś więcej powiadomień",
			"Event",
			"Login to a different account",
			"Please sign in again to load your game data.",
			"Restore your data",
			"Continue the current game",
			"Connect to an account",
			"Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
			"Use current data",
			"Create a new account"
   	};	
	
	/**
	 * This table is selected when the language contains "nl" and none of the ten codes tested
	 * before it.
	 */
	private static final String[] nl = new String[] {
		"Confirm", 
		"Cancel", 
		"Error",
		"Close",
		"Retry",
		"Device does not support SMS.",
		"SMS sending complete. ",
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.",
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo",
		"Select from Album",
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"Caution",
			"There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
			"Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
			"Cancel account email changing",
			"Invalid phone number",
			"IAB has not been initialized",
			"Google Play Game has not been initialized",
			"Google Play Game Login Succesful",
			"Google Play Game Login Failed",
			"Geen notificaties meer voor vandaag",
			"Event",
			"Login to a different account",
			"Please sign in again to load your game data.",
			"Restore your data",
			"Continue the current game",
			"Connect to an account",
			"Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
			"Use current data",
			"Create a new account"
   	};	
	
	/**
	 * This table is selected when the language contains "id" and none of the eleven codes tested
	 * earlier. It comes second to last in the chain, so only "ru" is checked after it.
	 */
	private static final String[] id = new String[] {
		"Confirm", 
		"Cancel", 
		"Error",
		"Close",
		"Retry",
		"Device does not support SMS.",
		"SMS sending complete. ",
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.",
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo",
		"Select from Album",
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"Caution",
			"There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
			"Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
			"Cancel account email changing",
			"Invalid phone number",
			"IAB has not been initialized",
			"Google Play Game has not been initialized",
			"Google Play Game Login Succesful",
			"Google Play Game Login Failed",
			"Tidak ada notifikasi lagi untuk hari ini",
			"Event",
			"Login to a different account",
			"Please sign in again to load your game data.",
			"Restore your data",
			"Continue the current game",
			"Connect to an account",
			"Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
			"Use current data",
			"Create a new account"
   	};	
	
	/**
	 * This is the last language table in the chain. It is selected when the language contains "ru"
	 * and none of the other twelve codes. Any string that fails this test as well falls through to
	 * en.
	 */
	private static final String[] ru = new String[] {
		"Confirm", 
		"Cancel", 
		"Error",
		"Close",
		"Retry",
		"Device does not support SMS.",
		"SMS sending complete. ",
		"SMS sending has been failed.",
		"Please check USIM",
		"Parameter info is insufficient or invalid",
		"Cancel by user",
		"Request in process.",
		"Unknown error.",
		"Cannot connect to server",
		"Page loading error. (Error code:%1$d)",
		"Take Photo",
		"Select from Album",
		"Delete",
		"Request Success",
		"Resend authentication email.",
		"Would you like to resend authentication email?",
		"Network Error has occurred.",
		"Failed to sign in. Please check your network connection and try again.",
		"The application is incorrectly configured. "
			+ "Check that the package name and signing certificate "
			+ "match the client ID created in Developer Console."
			+ " Also, if the application is not yet published, "
			+ "check that the account you are trying to sign in with "
			+ "is listed as a tester account. See logs for more information.",
			"License check failed.",
			"Unknown error.",
			"Caution",
			"There is a data associated with (%s). Do you want to restore that data?\n\n*If you select yes, the current game data will be deleted.",
			"Previous play data exists in an account you log in now.  Do you want to play with the data?\n\n*The data you are playing will be deleted.",
			"Cancel account email changing",
			"Invalid phone number",
			"IAB has not been initialized",
			"Google Play Game has not been initialized",
			"Google Play Game Login Succesful",
			"Google Play Game Login Failed",
			"Больше не показывать уведомления сегодня",
			"Event",
			"Login to a different account",
			"Please sign in again to load your game data.",
			"Restore your data",
			"Continue the current game",
			"Connect to an account",
			"Current data exists. Do you want to load it?\n* If you create a new account, current account is deleted.",
			"Use current data",
			"Create a new account"
   	};	
	
	
	/**
	 * Returns the raw text for a key in the current language. It matches the language string
	 * against a fixed chain of codes and reads the key from the first matching table. For example,
	 * if getInternalLanguage() returns "ja_JP", the ko and zh tests fail, the ja test passes, and
	 * getString(se_str_CLOSE) returns ja[3]. The result is never formatted, so keys whose text has
	 * placeholders need String.format afterwards.
	 */
	public static String getString(int index) {
		// The try covers both the singleton call and the array reads. An exception from either one
		// is printed and replaced by the en lookup after the catch.
		try {
			// The language is read on every call rather than cached, so a changed value in the
			// singleton affects the next getString without any reset in this class. If
			// getInstance() or getInternalLanguage() throws, control goes to the catch.
			String language = SelvasUserInfoClass.getInstance().getInternalLanguage();
			// A null language goes straight to en. Without this check, the first contains call
			// would throw a NullPointerException, which the catch would also route to en, but only
			// after printing a stack trace.
			if(language == null)
				return en[index];
			
			// The tests use contains rather than equals or startsWith and run in a fixed order, so
			// the first code found anywhere in the string decides the table. Matching is
			// case-sensitive: "KO" alone matches none of the codes and ends at en. For "ko-KR",
			// this branch returns ko[index] at once.
			if(language.contains("ko")) {
				return ko[index];
			} else if(language.contains("zh")) {
				return zh[index];
			} else if(language.contains("ja")) {
				return ja[index];
			} else if(language.contains("de")) {
				// This branch is reached only when the string contains none of "ko", "zh" or "ja".
				// Each later branch likewise requires every earlier code to be absent.
				return de[index];
			} else if(language.contains("it")) {
				return it[index];
			} else if(language.contains("fr")) {
				return fr[index];
			} else if(language.contains("es")) {
				return es[index];
			} else if(language.contains("tr")) {
				// This branch is reached only when none of ko, zh, ja, de, it, fr or es occurs in
				// the language string.
				return tr[index];
			} else if(language.contains("pt")) {
				return pt[index];
			} else if(language.contains("pl")) {
				return pl[index];
			} else if(language.contains("nl")) {
				return nl[index];
			} else if(language.contains("id")) {
				// This branch is reached only when the string contains none of the eleven codes
				// tested before "id".
				return id[index];
			} else if(language.contains("ru")) {
				return ru[index];
			} else {
				// This branch covers any language string containing none of the thirteen codes.
				// For example, "sv" contains none of them and gets the en text.
				return en[index];
			}
		} catch(Exception e) {
			// The exception is only printed here; nothing is rethrown, and execution continues to
			// the en fallback below.
			e.printStackTrace();
		}
		// This line is reached only after an exception, since every path inside the try returns.
		// For a key outside 0 to 44, the first read already threw ArrayIndexOutOfBoundsException.
		// This read of en throws it again, so an invalid key still reaches the caller as that
		// exception after its stack trace is printed.
		return en[index];
	}
	
	

}
