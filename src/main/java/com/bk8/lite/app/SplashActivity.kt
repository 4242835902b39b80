/*
 * Runs the app's launch sequence: it records an affiliate id from an incoming app link, finds a
 * backend domain that answers, loads remote config, then routes the user through permissions,
 * optional local biometric sign-in and a version check before the ads screen. A domain comes from
 * the saved APP_DOMAIN_URL, or else from the Firebase node "app-domain-sp2". If that fails, it
 * comes from the "rotate-domain" list. loadConfigData and getConfigData call each other, and
 * domainUrlFail, rotateDomainArr and rotateDomainIndex decide which source is tried next. After
 * config succeeds, checkUserPrefBiometric leads to authenticateUser, either directly or through
 * onRequestPermissionsResult, and authenticateUser ends in local authentication or
 * checkVersionUpdate.
 */
package com.bk8.lite.app

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import com.bk8.lite.app.MyApp.Companion.applicationContext
import com.bk8.lite.app.api.Api
import com.bk8.lite.app.api.RetrofitClient
import com.bk8.lite.app.api.UserAuth
import com.bk8.lite.app.api.response.ConfigData
import com.bk8.lite.app.api.response.GameLauncherData
import com.bk8.lite.app.components.LocalAuthButton
import com.bk8.lite.app.components.NotificationService
import com.bk8.lite.app.models.CustomUserAgent
import com.bk8.lite.app.models.SettingPref
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.utils.AppConfig
import com.bk8.lite.app.utils.PermissionUtils
import com.bk8.lite.app.utils.VersionUpdateUtil
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.huawei.agconnect.applinking.AGConnectAppLinking
import com.huawei.agconnect.applinking.ResolvedLinkData

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SplashActivity : FragmentActivity() {

	/************************ biometric authentication ************************/
	internal var authFragment: LocalAuthButton? = null
	private var mainActivityIntent: Intent? = null
	/************************ biometric authentication ************************/

	private var domainUrlFail = false
	private var baseUrl = "https://sp2.app.example"

	/**
	 * Launch time in whole seconds, for example 12_345_678 ms becomes 12_345, stored as
	 * SPLASH_AD_TIMESTAMP by goAdsScreen.
	 */
	private var ts = 0
	private var timestampValue = 0
	private var appVersion: String? = null

	private var countryDomainFound = false
	private var countrySaved: String? = null

	/**
	 * Holds entries of the form "country=domain", filled once from Firebase and then consumed in
	 * order through rotateDomainIndex.
	 */
	private val rotateDomainArr = ArrayList<String>()
	private val appDomainArr = ArrayList<String>()
	private var rotateDomainIndex = 0

	/**
	 * Decides in checkVersionUpdate between the version check and the ads screen; set from the
	 * storage check in onCreate and overwritten by the permission result.
	 */
	private var hasPermissionGranted = false
	/**
	 * Request code that onRequestPermissionsResult matches to continue the start flow.
	 */
	var PERMISSION_ALL = 1
	var PERMISSIONS = arrayOf<String>(
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.CAMERA
	)

	/**
	 * Stops at the first permission not granted; with no permissions passed it returns true.
	 */
	fun hasPermissions(context: SplashActivity, vararg permissions: String): Boolean {
		for (permission: String in permissions) {
			if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false
			}
		}

		return true
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		mainActivityIntent = Intent(this@SplashActivity, MainActivity::class.java)

		// The preference stores must be initialised here, because reads later in onCreate depend
		// on them.
		UserPref.init(applicationContext())

		SettingPref.init(applicationContext())

		CustomUserAgent.init(applicationContext())

		// Resolves asynchronously, so AFFILIATE_ID may be written after the rest of onCreate has
		// run.
		AGConnectAppLinking.getInstance().getAppLinking(this)
			.addOnSuccessListener { resData: ResolvedLinkData? ->
				if (resData != null) {
					val deepLink = resData.deepLink
					val usq = UrlQuerySanitizer()
					// Without this the sanitizer drops parameters it has no rule for, and
					// getValue("affid") would return null.
					usq.setAllowUnregisteredParamaters(true)
					usq.parseUrl(deepLink.toString())
					val affId = usq.getValue("affid")
					if (affId != null) {
						SettingPref.write("AFFILIATE_ID", affId)
					}
				}
			}

		this.window.setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		)
		setContentView(R.layout.activity_splash)

		val fragment = supportFragmentManager.findFragmentById(R.id.authButton)
		// The layout must hold a LocalAuthButton under authButton, since this cast throws on null
		// or on another type.
		authFragment = fragment as LocalAuthButton

		ts = (System.currentTimeMillis() / 1000).toInt()
		timestampValue = SettingPref.read("SPLASH_AD_TIMESTAMP", 0)!!

		try {
			val packageInfo = packageManager.getPackageInfo(packageName, 0)
			appVersion = packageInfo.versionName
		} catch (e1: PackageManager.NameNotFoundException) {
			e1.printStackTrace()
		}

		if (authFragment != null) {
			authFragment!!.setAuthButtonEventListener(object : LocalAuthButton.AuthButtonEventListener {
				// Swaps the logo for the auth view; only SUCCESS hides the view again and moves on
				// to the version check, while other results leave the auth view showing.
				override fun onAuthDone(result: LocalAuthButton.BioAuthResult) {
					findViewById<ImageView>(R.id.midLogo).visibility = View.GONE
					findViewById<LinearLayout>(R.id.authView)?.visibility = View.VISIBLE

					if (result === LocalAuthButton.BioAuthResult.SUCCESS) {
						if (UserPref.read("SKIP_BIOMETRIC", false) == true) {
							UserPref.write("SKIP_BIOMETRIC", false)
						}

						UserPref.write("KEEP_LOGGED_IN", true)

						if (appVersion != null) VersionUpdateUtil.checkVersionUpdate(
							this@SplashActivity,
							applicationContext(),
							appVersion!!,
							AppConfig.latestAppVersion,
							AppConfig.minAppVersion
						)

						findViewById<LinearLayout>(R.id.authView)?.visibility = View.GONE
					}
				}

				// Acts as a sign-out: all user preferences are cleared, and SKIP_BIOMETRIC is set
				// so that the flag survives the clear.
				override fun onTextButtonClicked() {
					UserPref.clearAll()
					UserPref.write("SKIP_BIOMETRIC", true)

					if (appVersion != null) VersionUpdateUtil.checkVersionUpdate(
						this@SplashActivity,
						applicationContext(),
						appVersion!!,
						AppConfig.latestAppVersion,
						AppConfig.minAppVersion
					)
				}

			})
		}

		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

		// On a launch where PRIVACY_MODE was never stored, the Normal launcher alias is enabled
		// and the Privacy alias disabled; DONT_KILL_APP keeps the running process alive through
		// the change.
		if (UserPref.contain("PRIVACY_MODE") == false) {
			applicationContext().packageManager.setComponentEnabledSetting(
				ComponentName("com.bk8.lite.app", "com.bk8.lite.app.SplashActivityPrivacy"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
			)

			applicationContext().packageManager.setComponentEnabledSetting(
				ComponentName("com.bk8.lite.app", "com.bk8.lite.app.SplashActivityNormal"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
			)
		}

		if (PermissionUtils.checkExternalStoragePermission(this@SplashActivity)) {
			hasPermissionGranted = true
		}

		if (SettingPref.read("NOTIFICATION_WIDGET", false) == true) {
			startService(Intent(this@SplashActivity, NotificationService::class.java))
		}

		val domainUrl = SettingPref.read("APP_DOMAIN_URL", null)

		countrySaved = SettingPref.read("COUNTRY", null)

		// A saved domain skips the Firebase lookup; if it later fails, getConfigData sets
		// domainUrlFail and continues with the rotate list.
		if (domainUrl == null || domainUrl.isEmpty()) {
			loadConfigData()
		} else {
			getConfigData(domainUrl)
		}

	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
	                                        grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		if (requestCode == PERMISSION_ALL) {
			// Only the first result counts, which is WRITE_EXTERNAL_STORAGE given the order of
			// PERMISSIONS; the flow continues to authenticateUser whether or not it was granted.
			hasPermissionGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
			authenticateUser()
		}
	}

	/**
	 * Each call makes one attempt. The first source is "app-domain-sp2"; after a failure, the
	 * first call in rotate mode fetches the domain list, and each later call tries the next entry
	 * in it.
	 */
	fun loadConfigData() {
		if (!domainUrlFail) {
			val database = Firebase.database
			val myRef = database.getReference("app-domain-sp2")

			// Read once: a later change to this node does not restart the start flow.
			myRef.addListenerForSingleValueEvent(object : ValueEventListener {
				override fun onDataChange(dataSnapshot: DataSnapshot) {
					val domainValue = dataSnapshot.getValue(object : GenericTypeIndicator<String?>() {
					})

					// Only a non-null domain moves the flow on to getConfigData.
					if (domainValue != null) {
						getConfigData(domainValue)
					}
				}

				override fun onCancelled(error: DatabaseError) {
					println("Enter to firebase error ${error.toException()}")
					// Switches to rotate mode before re-entering, so the recursive call goes to
					// the else branch instead of repeating this read.
					domainUrlFail = true
					loadConfigData()
				}
			})
		} else {
			if (rotateDomainArr.isEmpty()) {
				val database = Firebase.database
				val myRef = database.getReference("rotate-domain")

				myRef.addListenerForSingleValueEvent(object : ValueEventListener {
					override fun onDataChange(dataSnapshot: DataSnapshot) {
						for (dataSnapshotChildren: DataSnapshot in dataSnapshot.children) {

							val key = dataSnapshotChildren.key

							// When the saved country has a child node, only its domains are
							// collected and the scan stops; otherwise every country's domains are
							// added. For example, MY holding a.example and b.example gives
							// "MY=a.example" and "MY=b.example".
							if (countrySaved != null && dataSnapshot.hasChild(countrySaved!!)) {
								for (data: DataSnapshot in dataSnapshot.child(countrySaved!!).children) {
									val domainValue = data.getValue(object : GenericTypeIndicator<String?>() {
									})

									if (domainValue != null) {
										rotateDomainArr.add("$countrySaved=$domainValue")
									}
								}
								break
							} else if (key != null) {
								for (data: DataSnapshot in dataSnapshot.child(key).children) {
									val domainValue = data.getValue(object : GenericTypeIndicator<String?>() {
									})

									rotateDomainArr.add("$key=$domainValue")
								}

							}
						}

						// Re-entering with a filled list takes the branch below and tries the
						// first entry.
						if (rotateDomainArr.isNotEmpty()) {
							loadConfigData()
						}
					}

					override fun onCancelled(error: DatabaseError) {
						println("Enter to firebase error ${error.toException()}")
						alertError()
					}
				})
			} else {
				// With two entries, calls try index 0 and then 1, and a third call shows the error
				// dialog; the index advances right after the asynchronous request is queued.
				if (rotateDomainIndex < rotateDomainArr.size) {
					// Index 1 is the text between the first and second "=", so the domain is taken
					// after the country key.
					val domainArr = rotateDomainArr[rotateDomainIndex].split("=")

					getConfigData(domainArr[1])

					rotateDomainIndex++
				} else {
					alertError()
				}
			}
		}
	}

	/**
	 * A user without a stored USERNAME goes straight to permissions. For a stored user, the
	 * server's biometric setting is refreshed as well: body "0" stores false and any other body
	 * stores true.
	 */
	fun checkUserPrefBiometric() {
		if (UserPref.read("USERNAME", null) == null) {
			if (!hasPermissions(this@SplashActivity, *PERMISSIONS)) {
				ActivityCompat.requestPermissions(this@SplashActivity, PERMISSIONS, PERMISSION_ALL)
			} else {
				authenticateUser()
			}
		} else {
			val retrofitInstance = RetrofitClient.getRetrofitInstance()
			var service: Api? = null

			if (retrofitInstance != null) {
				service = retrofitInstance.create(Api::class.java)
			}

			var call: Call<ResponseBody>? = null

			if (service != null) {
				call = service.getBiometric(BEARER + UserPref.read("ACCESS_TOKEN", null))
			}

			if (call != null) {
				call.enqueue(object : Callback<ResponseBody?> {
					override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
						if (response.isSuccessful && response.body() != null) {
							val biometric: ResponseBody? = response.body()

							if (biometric?.string() == "0") {
								UserPref.write("BIOMETRIC", false)
							} else {
								UserPref.write("BIOMETRIC", true)
							}
						}
					}

					// A network failure on the biometric call hands off to UserAuth.loginUser.
					override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
						UserAuth.loginUser(this@SplashActivity)
					}
				})
			}

			// Runs without waiting for the biometric request above, so authenticateUser may read
			// the BIOMETRIC value from before this refresh.
			if (!hasPermissions(this@SplashActivity, *PERMISSIONS)) {
				ActivityCompat.requestPermissions(this@SplashActivity, PERMISSIONS, PERMISSION_ALL)
			} else {
				authenticateUser()
			}
		}
	}

	/**
	 * Sends two independent requests to the same base URL. Only the config request drives the
	 * start flow; a non-success response or a failure marks domainUrlFail and asks loadConfigData
	 * for the next domain.
	 */
	private fun getConfigData(url: String) {
		var newUrl = url

		if ("prod" == "uat" || "prod" == "staging") {
			newUrl = "https://beta-revamp-uat.backend.example"
		}

		val retrofit = Retrofit.Builder()
			.baseUrl(newUrl)
			.addConverterFactory(GsonConverterFactory.create())
			.build()

		val api = retrofit.create(Api::class.java)

		val configCall: Call<ConfigData>

		configCall = if ("prod" == "uat") {
			api.getGetUATConfigData()
		} else {
			api.getGetConfigData()
		}

		configCall.enqueue(object : Callback<ConfigData?> {
			override fun onResponse(call: Call<ConfigData?>, response: Response<ConfigData?>) {
				if (response.isSuccessful) {
					// Persists the url that was passed in, so the next launch starts from this
					// domain.
					SettingPref.write("APP_DOMAIN_URL", url)
					AppConfig.setAppDomain(url)

					// Delays applying config and continuing by one second on the handler's looper;
					// Retrofit on Android delivers callbacks on the main thread.
					Handler().postDelayed({
						// A missing Country header becomes the text "null" through toString.
						AppConfig.applyConfig(response.body()!!, response.headers()["Country"].toString())
						checkUserPrefBiometric()
					}, 1000)
				} else {
					System.err.println("Not Success")

					if (!domainUrlFail) {
						domainUrlFail = true
					}

					loadConfigData()
				}
			}

			override fun onFailure(call: Call<ConfigData?>, t: Throwable) {
				System.err.println("FAIL " + t.localizedMessage)

				if (!domainUrlFail) {
					domainUrlFail = true
				}

				loadConfigData()
			}

		})

		// The game launcher URL is applied after its own one-second delay; its failure is only
		// logged and does not stop the launch.
		val retrofitGameLauncher = Retrofit.Builder()
			.baseUrl(newUrl)
			.addConverterFactory(GsonConverterFactory.create())
			.build()

		val apiGameLauncher = retrofitGameLauncher.create(Api::class.java)

		apiGameLauncher.getGetGameLauncherUrl().enqueue(object : Callback<GameLauncherData?> {
			override fun onResponse(call: Call<GameLauncherData?>, response: Response<GameLauncherData?>) {
				if (response.isSuccessful) {
					Handler().postDelayed({
						AppConfig.applyGameLauncherUrl(response.body()!!)
					}, 1000)
				} else {
					System.err.println("Not Success")
				}
			}

			override fun onFailure(call: Call<GameLauncherData?>, t: Throwable) {
				System.err.println("FAIL" + t.localizedMessage)
			}

		})


	}

	/**
	 * The dialog only dismisses itself, so the start flow stops here with the splash still
	 * showing.
	 */
	private fun alertError() {
		System.err.println("Enter to alertError ")
		val alertError = AlertDialog.Builder(this)
		alertError.setTitle("")
		alertError.setMessage(resources.getText(R.string.server_error))

		alertError.setNegativeButton(
			resources.getText(R.string.ok)
		) { dialog: DialogInterface, _: Int -> dialog.dismiss() }

		alertError.create().show()
	}

	/**
	 * Local authentication runs only when an access token exists, the device can authenticate and
	 * BIOMETRIC is true; any other case goes to checkVersionUpdate.
	 */
	fun authenticateUser() {
		val accessToken = UserPref.read("ACCESS_TOKEN", null)

		val isBiometricEnabled = UserPref.read("BIOMETRIC", false)

		if (accessToken != null && authFragment != null) {
			val canAuth = authFragment!!.canAuthenticateLocally("Splash")
			if (canAuth && isBiometricEnabled == true) {
				if (authFragment == null) {
					return
				}

				authFragment!!.authenticateUser()
			} else {
				checkVersionUpdate()
			}
		} else {
			checkVersionUpdate()
		}
	}

	/**
	 * With the permission granted but no appVersion, neither branch leads anywhere and the splash
	 * stays on screen.
	 */
	private fun checkVersionUpdate() {
		if (hasPermissionGranted) {
			if (appVersion != null) {
				VersionUpdateUtil.checkVersionUpdate(
					this,
					applicationContext(),
					appVersion!!,
					AppConfig.latestAppVersion,
					AppConfig.minAppVersion
				)
			}
		} else {
			goAdsScreen()
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the install is started from the application
	 * context; the URI grant lets the installer read the package. A missing installer is only
	 * logged.
	 */
	fun installAPK(apkUri: Uri) {
		val install = Intent(Intent.ACTION_INSTALL_PACKAGE)
		install.setData(apkUri)
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

		try {
			applicationContext().startActivity(install)
		} catch (e: ActivityNotFoundException) {
			e.printStackTrace()
		}
	}

	/**
	 * Stores this launch's time, which onCreate reads back into timestampValue on the next start;
	 * finish removes the splash from the back stack.
	 */
	fun goAdsScreen() {
		startActivity(Intent(applicationContext(), SplashAdsActivity::class.java))

		SettingPref.write("SPLASH_AD_TIMESTAMP", ts)

		finish()
	}

	companion object {
		private const val BEARER = "Bearer "
	}
}
