/*
 * Facade behind ITapBootstrap that sets up the TapSDK login stack and routes account events to the
 * game's listeners. init runs its work on a private single-thread scheduler: it prepares
 * AccountManager, the login helper, an HTTP client registered with Skynet under the "TapSDK"
 * namespace, the optional Moment and Friends modules found by reflection, and localization, then
 * sets the initialized flag. Account events from AccountManager's observable are delivered on the
 * main thread to the registered login-result and user-status listeners, and also open or close the
 * Friends persistent connection. Login, user-info and user-center calls check the flag first;
 * user-info fetches run on the io scheduler and answer on the main thread.
 */
package com.tapsdk.bootstrap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tapsdk.bootstrap.account.AccountManager;
import com.tapsdk.bootstrap.account.TapLoginResultListener;
import com.tapsdk.bootstrap.account.TapUserStatusChangedListener;
import com.tapsdk.bootstrap.account.entities.TapUser;
import com.tapsdk.bootstrap.account.entities.TapUserDetails;
import com.tapsdk.bootstrap.account.model.TapLoginAction;
import com.tapsdk.bootstrap.account.model.TapLogoutAction;
import com.tapsdk.bootstrap.account.usercenter.UserCenterDialogFragment;
import com.tapsdk.bootstrap.authorization.AuthorizationTask;
import com.tapsdk.bootstrap.authorization.signin.AuthorizationCallback;
import com.tapsdk.bootstrap.entities.TapSdkInitResult;
import com.tapsdk.bootstrap.entities.TapTapToken;
import com.tapsdk.bootstrap.entities.ThirdPartyToken;
import com.tapsdk.bootstrap.exceptions.InvalidAccountError;
import com.tapsdk.bootstrap.exceptions.TapAuthorizationFailError;
import com.tapsdk.bootstrap.exceptions.TapError;
import com.tapsdk.bootstrap.exceptions.TapLoginFailError;
import com.tapsdk.bootstrap.init.exceptions.ReInitError;
import com.tapsdk.bootstrap.init.exceptions.UnInitializedError;
import com.tapsdk.bootstrap.model.Action;
import com.tapsdk.bootstrap.net.TapBootStrapService;
import com.taptap.sdk.IscTapLoginService;
import com.taptap.sdk.LoginSdkConfig;
import com.taptap.sdk.RegionType;
import com.taptap.sdk.TapLoginHelper;
import com.tds.common.account.TDSPlatformAccount;
import com.tds.common.account.TdsAccount;
import com.tds.common.entities.AccessToken;
import com.tds.common.entities.TapAccountProvider;
import com.tds.common.entities.TapConfig;
import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TDSNetInterceptor;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.XUAParams;
import com.tds.common.net.error.ErrorHandler;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.intercerptor.AddXUAInterceptor;
import com.tds.common.net.intercerptor.AuthInterceptor;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.functions.Func1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Scheduler;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.GUIDHelper;
import com.tds.common.utils.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand for Tap Bootstrap Facade
 */
public class TapBootstrapImpl implements ITapBootstrap {

    /**
     * Tag used by every Log call in this class.
     */
    public static final String TAG = "TapBootStrapImpl";

    /**
     * Set only after init's work succeeds. A later init then fails with ReInitError, and login,
     * user-info and user-center calls refuse to run while it is false.
     */
    boolean initialized = false;

    /**
     * Every init runs on this one thread, so two overlapping init calls run in turn and the second
     * one sees the flag already set.
     */
    private final Scheduler singleThreadScheduler;
    /**
     * Source of the user and user-detail fetches; used only after checkInitialized has passed.
     */
    private final TapBootStrapService coreService;

    /**
     * Only one listener of each kind is kept: registering replaces the previous one, and while a
     * field is null its events are dropped.
     */
    private TapUserStatusChangedListener userStatusChangeListener;
    private TapLoginResultListener loginResultListener;

    public TapBootstrapImpl() {
        singleThreadScheduler = Schedulers.from(Executors.newSingleThreadExecutor());

        coreService = new TapBootStrapService();
    }

    /**
     * Builds the HTTP client used for the "TapSDK" namespace, with interceptors applied in the
     * order they are added, registers it with Skynet, and installs the error handler that turns
     * auth errors into a logout.
     */
    private void initSkynet(Activity activity, final TapConfig tapConfig) {
        TdsHttp.Interceptor addXua = new AddXUAInterceptor(makeCommonHeaders(activity));
        // Rebuilds each request with client_id and XUA appended as query parameters; the XUA value
        // is recomputed on every request, which also re-runs GUIDHelper init.
        TdsHttp.Interceptor addClientId = new TdsHttp.Interceptor() {
            @Override
            public TdsHttp.Response intercept(TdsHttp.Interceptor.Chain chain) throws IOException {
                TdsHttp.Request original = chain.request();

                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("client_id", tapConfig.clientId);
                queryParams.put("XUA", makeCommonHeaders(activity).getXUAValue());

                String newUrl = HttpUtil.buildUrl(original.url(), queryParams);
                // Only the new URL, the method and the body are carried into the rebuilt request.
                TdsHttp.Request.Builder builder = new TdsHttp.Request.Builder();
                builder.url(newUrl);
                builder.method(original.method(), original.body);

                return chain.proceed(builder.build());
            }
        };
        // Resolves the account on each request from AccountManager's current token, so requests
        // made before login, or after logout, get a null account.
        AuthInterceptor authInterceptor = new AuthInterceptor(new AuthInterceptor.TDSAccountProvider() {
            @Override
            public TdsAccount<?> getTdsAccount() {
                AccessToken currentToken = AccountManager.getInstance().getCurrentToken();
                if (currentToken != null) {
                    return new TDSPlatformAccount(currentToken.originalJson);
                }
                return null;
            }
        });
        final TdsHttp.Client tdsHttpClient = TdsHttp.newClientBuilder()
                .trustAllCerts(false)
                .addInterceptor(addXua)
                .addInterceptor(addClientId)
                .addInterceptor(authInterceptor)
                .build();


        String skynetHost;
        // A regionType of 1 selects the first host and any other value the second; the same value
        // 1 is passed as a boolean flag to Moment and to localization.
        if (tapConfig.regionType == 1) {
            skynetHost = "https://tds-tapsdk.cn.tapapis.com";
        } else {
            skynetHost = "https://tds-tapsdk0.intl.tapapis.com";
        }
        TdsApiClient client = new TdsApiClient.Builder()
                .baseUrl(skynetHost)
                .tdsClient(tdsHttpClient)
                .build();

        // Same namespace string as the XUA product name and the localization key below, and it
        // links the client to the error handler.
        String namespace = "TapSDK";

        Skynet.getInstance().registerTdsClient(namespace, client);


        TDSNetInterceptor.registerNetInterceptor(namespace, new ErrorHandler() {
            @Override
            public void invoke(int code, final String message, final String body) {
                // 需要在主线程中执行
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        IscTapLoginService.handleLoginError(body);

                        // If the body matches "access_denied", the session is dropped through
                        // logoutReal with InvalidAccountError, so the listener learns why the user
                        // was logged out.
                        TDSNetInterceptor.checkAuthError(body, new TDSNetInterceptor.CheckAuthCallback() {
                            @Override
                            public void onAuthError(String error) {
                                Log.d(TAG, "token 失效");
                                logoutReal(new InvalidAccountError(error));
                            }
                        }, "access_denied");

                    }
                });

            }
        });
    }


    /**
     * Runs on the init worker thread. A failed precondition throws, which fails init and leaves
     * the initialized flag false.
     */
    private void initOtherComponent(Activity activity, final TapConfig tapConfig) {
        Preconditions.checkNotNull(tapConfig, "TapConfig cannot be null");
        Preconditions.checkNotNull(activity.getApplicationContext(), "context cannot be null");
        Preconditions.checkStringNotEmpty(tapConfig.clientId, "TapConfig clientId field cannot be empty");

        GUIDHelper.INSTANCE.init(activity.getApplicationContext());

        LoginSdkConfig config = new LoginSdkConfig();
        // Only regionType 2 changes the login config; every other value keeps LoginSdkConfig's
        // defaults.
        if (tapConfig.regionType == 2) {
            config.regionType = RegionType.IO;
        }

        TapLoginHelper.init(activity.getApplicationContext(), tapConfig.clientId, config);

        initSkynet(activity, tapConfig);

        // Moment is optional: if its class is absent or the ISC call fails, the message is printed
        // and init carries on.
        try {
            Class<?> aClass = Class.forName("com.tapsdk.moment.IscTapMomentService");
            IscServiceManager.register(aClass);
            IscServiceManager
                    .service("TapMoment")
                    .method("init")
                    .call(activity, tapConfig.clientId, tapConfig.regionType == 1);
        } catch (ClassNotFoundException | IscException e) {
            System.out.println(e.getMessage());
        }


        // Friends gets a provider that reads the current token on each call rather than a fixed
        // copy, so it follows later logins and logouts.
        try {
            Class<?> aClass = Class.forName("com.tapsdk.friends.IscTapFriendsService");
            IscServiceManager.register(aClass);
            IscServiceManager.service("TapFriends")
                    .method("init")
                    .call(activity.getApplication(), tapConfig, new TapAccountProvider() {
                        @Override
                        public AccessToken getAccessToken() {
                            return getCurrentToken();
                        }
                    });
        } catch (ClassNotFoundException | IscException e) {
            System.out.println(e.getMessage());
        }

        LocalizeManager.configSDKLocalize("TapSDK", activity, "bootstrap_lang.json", tapConfig.regionType == 1);

    }

    /* 发起请求的公共请求头 */
    private static XUAParams makeCommonHeaders(Activity activity) {
        // Initialises GUIDHelper with the Activity itself on each call, before the common XUA
        // parameters are built.
        GUIDHelper.INSTANCE.init(activity);
        return XUAParams.getCommonXUAParams("TapSDK",
                20000001, "2.0.0");
    }

    /**
     * Init TapSDK, this method must be called before any other Tap Product Methods
     * Warning: Please Do not invoke this method multiple times, otherwise ReInitialization Exception will return!
     */
    @Override
    public void init(Activity activity, TapConfig tapConfig) {
        // With a null callback the outcome is not reported to the caller, but a successful init
        // still triggers the token refresh.
        init(activity, tapConfig, null);
    }


    /**
     * Subscribes to AccountManager's login-status stream, observed on the main thread, and maps
     * each action to listener calls and Friends connection changes.
     */
    private void initAccountListener(final TapConfig tapConfig) {
        //init listener
        AccountManager.getInstance().getUserLoginStatusChangedObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        if (o instanceof TapLoginAction) {
                            TapLoginAction action = (TapLoginAction) o;
                            // A non-zero code means failure, and its message becomes the
                            // TapLoginFailError; zero means success.
                            if (action.code != 0) {
                                if (loginResultListener != null) {
                                    loginResultListener.loginFail(new TapLoginFailError(action.message));
                                }
                            } else {
                                if (loginResultListener != null) {
                                    Log.d(TAG, "login success");
                                    // loginSuccess fires only when the action asks to notify the
                                    // game, but the Friends reset below runs on every successful
                                    // login.
                                    if (action.notifyGame) {
                                        loginResultListener.loginSuccess((AccessToken) action.data);
                                    }
                                }
                                try {
                                    // Passes the action's token to Friends. Without the Friends
                                    // module the IscException is only printed.
                                    IscServiceManager
                                            .service("TapFriends")
                                            .method("resetPersistentConnection")
                                            .call(tapConfig, ((Action<AccessToken>) o).data);
                                } catch (IscException e) {
                                    e.printStackTrace();
                                }


                            }
                        } else if (o instanceof TapLogoutAction) {
                            TapLogoutAction action = (TapLogoutAction) o;
                            if (userStatusChangeListener != null) {
                                userStatusChangeListener.onLogout(action.tapError);
                            }
                            Log.d(TAG, "logout");
                            try {
                                IscServiceManager
                                        .service("TapFriends")
                                        .method("closePersistentConnection")
                                        .call();
                            } catch (IscException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Stream errors are only logged, never passed to a listener.
                        Log.d(TAG, "initAccountListener:" + throwable.getClass().getSimpleName());
                    }
                });
    }

    private void init(final Activity activity, final TapConfig tapConfig, final Callback<TapSdkInitResult> callback) {
        // Runs before the ReInitError check, so every init call, including a repeated one,
        // subscribes again.
        initAccountListener(tapConfig);

        Observable.create(new Observable.OnSubscribe<TapSdkInitResult>() {
            @Override
            public void call(Subscriber<? super TapSdkInitResult> subscriber) {
                // A repeated init stops here before touching any component.
                if (initialized) {
                    throw new ReInitError();
                }
                AccountManager.getInstance().init(activity);
                initOtherComponent(activity, tapConfig);

                // Set after every component call above has returned, so a throw anywhere leaves
                // the flag false and init can be tried again.
                initialized = true;
                subscriber.onNext(new TapSdkInitResult());
                subscriber.onCompleted();
            }
        }).subscribeOn(singleThreadScheduler)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<TapSdkInitResult>() {
            @Override
            public void call(TapSdkInitResult tapSdkInitResult) {
                if (callback != null) {
                    callback.onSuccess(tapSdkInitResult);
                }

                // Runs on the main thread after every successful init, whether or not a callback
                // was given.
                AccountManager.getInstance().refreshToken();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                e.printStackTrace();
                if (callback != null) {
                    // Every failure, ReInitError included, reaches the caller as the same TapError
                    // code and message, with the exception message as its detail.
                    callback.onFail(new TapError(36866, "TapSdk not initialized yet", e.getMessage()));
                }
            }
        });
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void registerLoginResultListener(TapLoginResultListener listener) {
        this.loginResultListener = listener;
    }

    /**
     * Emits a single placeholder object when initialized, otherwise UnInitializedError. The flag
     * is read when the chain is subscribed, on the io thread in the callers below.
     */
    private Observable<Object> checkInitialized() {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                if (initialized) {
                    subscriber.onNext(new Object());
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new UnInitializedError());
                }
            }
        });
    }

    @Override
    public void loginByTapTap(Activity activity, String... permissions) {
        // Before init, the failure goes to the login-result listener and no authorization is
        // started.
        if (!initialized) {
            if (loginResultListener != null) {
                loginResultListener.loginFail(new UnInitializedError());
            }
            return;
        }

        Map<String, String> params = new HashMap<>();

        // The permissions go in as one string, e.g. "a" and "b" become "[a, b]" and no permissions
        // give "[]".
        params.put("permissions", Arrays.toString(permissions));

        new AuthorizationTask(activity).signIn(0, new AuthorizationCallback() {
            @Override
            public void signInSuccess(int authType, ThirdPartyToken token) {
                // The cast assumes that sign-in type 0 always yields a TapTapToken.
                TapTapToken tapTapToken = (TapTapToken) token;
                Log.i(TAG, "authorization success:type:" + authType);
                // No success callback fires here: AccountManager's login later emits a
                // TapLoginAction, and initAccountListener turns that into loginSuccess or
                // loginFail.
                AccountManager.getInstance().login(tapTapToken);

            }

            @Override
            public void signInFailed(int authType, String msg) {
                Log.i(TAG, "signInFailed:type:" + authType + ",error message:" + msg);
                if (loginResultListener != null) {
                    loginResultListener.loginFail(new TapAuthorizationFailError(msg));
                }
            }

            @Override
            public void signInCancel(int authType) {
                Log.i(TAG, "signInCancel:type:" + authType);
                if (loginResultListener != null) {
                    loginResultListener.loginCancel();
                }
            }

            @Override
            public void signInStart() {

            }
        }, params);
    }

    @Override
    public void registerUserStatusChangeListener(TapUserStatusChangedListener listener) {
        this.userStatusChangeListener = listener;
    }

    @Override
    public void getUserInfo(final Callback<TapUser> callback) {
        // The fetch runs only if checkInitialized emitted; otherwise UnInitializedError goes
        // straight to onError.
        this.checkInitialized().flatMap(new Func1<Object, Observable<TapUser>>() {
            @Override
            public Observable<TapUser> call(Object aVoid) {
                return coreService.getUserInfo();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TapUser>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error detail is the server's message for a ServerException and an
                        // empty string for any other error, including UnInitializedError.
                        String error = "";
                        if (e instanceof ServerException) {
                            error = ((ServerException) e).message;
                        }
                        // The callback is called without a null check, so callers must pass one.
                        callback.onFail(new TapError(
                                1,
                                e.getMessage(),
                                error
                        ));
                    }

                    @Override
                    public void onNext(TapUser tapUser) {
                        callback.onSuccess(tapUser);
                    }
                });
    }

    @Override
    public void getUserDetailInfo(final Callback<TapUserDetails> callback) {
        // Same pattern as getUserInfo, but fetches the detail record.
        this.checkInitialized().flatMap(new Func1<Object, Observable<TapUserDetails>>() {
            @Override
            public Observable<TapUserDetails> call(Object aVoid) {
                return coreService.getUserDetailInfo();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TapUserDetails>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        String error = "";
                        if (e instanceof ServerException) {
                            error = ((ServerException) e).message;
                        }
                        callback.onFail(new TapError(
                                1,
                                e.getMessage(),
                                error
                        ));
                    }

                    @Override
                    public void onNext(TapUserDetails tapUserDetails) {
                        callback.onSuccess(tapUserDetails);
                    }
                });
    }

    @Override
    public void logout() {
        // A plain logout passes no error, so the listener receives TapError with code 0 and empty
        // strings.
        logoutReal(null);
    }

    /**
     * Shared by the public logout and the network auth-error handler: clears the account first,
     * then tells the listener, using the given error when there is one.
     */
    private void logoutReal(TapError tapError) {
        AccountManager.getInstance().logout();
        if (userStatusChangeListener != null) {
            if (tapError != null) {
                userStatusChangeListener.onLogout(tapError);
            } else {
                userStatusChangeListener.onLogout(new TapError(0, "", ""));
            }
        }
    }

    @Override
    public AccessToken getCurrentToken() {
        // Not gated on initialization; it returns whatever AccountManager holds at the time of the
        // call.
        return AccountManager.getInstance().getCurrentToken();
    }

    @Override
    public void openUserCenter(Activity activity) {
        // Before init, the call is logged and ignored, with no callback to the caller.
        if (!initialized) {
            Log.e(TAG, "not initialized");
            return;
        }
        // Shown through the Activity's platform fragment manager under the tag "UserCenter".
        UserCenterDialogFragment.newInstance().show(activity.getFragmentManager(), "UserCenter");
    }

    @Override
    public void setPreferLang(int language) {

        // Unlike login, this does not check initialization; the value goes straight to
        // LocalizeManager.
        LocalizeManager.changeGameSelectedLanguage(language);
    }
}
