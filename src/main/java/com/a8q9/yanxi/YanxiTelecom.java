/*
 * Hands an incoming voice call for a character to the Android Telecom framework. ring() registers
 * a self-managed PhoneAccount for YanxiConnectionService, then calls addNewIncomingCall with the
 * character id, name and opening line in a nested extras bundle for the connection to read.
 * handle() builds the same account handle on every call, so registration and the incoming call
 * name one account. It also brings the main activity forward and ends the call that CallBus
 * reports as active.
 */
package com.a8q9.yanxi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.Collections;

import timber.log.Timber;

/*
 * Telecom 系统来电支撑类。
 *
 * 角色打来时:
 *   1. 注册一个 PhoneAccount（self-managed，失败只记日志）
 *   2. addNewIncomingCall(handle, extras) —— 由 Telecom 接管振铃，
 *      角色 id / 名字 / 开场白通过 extras 交给 ConnectionService
 *
 * 另外提供打开主界面和结束当前通话的辅助方法。
 */
public final class YanxiTelecom {
    private static final String TAG = "YanxiTelecom";
    /**
     * Part of every handle; changing it makes Telecom see a different account from the one already
     * registered.
     */
    private static final String ACCOUNT_ID = "yanxi_ai_call";

    private YanxiTelecom() {}

    /** 新建一个 PhoneAccountHandle，给 ConnectionService 用。 */
    static PhoneAccountHandle handle(Context ctx) {
        // The application context keeps the handle free of any Activity passed in.
        ComponentName comp = new ComponentName(ctx.getApplicationContext(),
                YanxiConnectionService.class);
        return new PhoneAccountHandle(comp, ACCOUNT_ID);
    }

    /** 注册 PhoneAccount。失败只记日志，不抛出。 */
    public static void ensureAccount(Context ctx) {
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return;
            PhoneAccount account = PhoneAccount.builder(handle(ctx), "\u8a00\u6816 AI \u901a\u8bdd")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setShortDescription("\u89d2\u8272\u4e3b\u52a8\u6253\u6765\u7684\u8bed\u97f3\u901a\u8bdd")
                    .setSupportedUriSchemes(Collections.singletonList(PhoneAccount.SCHEME_TEL))
                    .build();
            tm.registerPhoneAccount(account);
        } catch (Throwable e) {
            Timber.tag(TAG).w(e, "registerPhoneAccount failed");
        }
    }

    /** 拉响一通系统来电。返回 true = 已交给系统，false = 异常或 Telecom 服务缺失。 */
    public static boolean ring(Context ctx, String charId, String name, String opening) {
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return false;
            // Registration runs on every ring, so the account exists even if ensureAccount was
            // never called before.
            ensureAccount(ctx);
            Bundle extras = new Bundle();
            // CharId/name/opening 用 Bundle 自定义 key 传给 Connection
            extras.putString("com.a8q9.yanxi.CHAR_ID", charId == null ? "" : charId);
            extras.putString("com.a8q9.yanxi.NAME", name == null ? "" : name);
            extras.putString("com.a8q9.yanxi.OPENING", opening == null ? "" : opening);
            // tel 地址只保留数字 / 字母 / + / # / *，其余字符剥掉。
            Bundle call = new Bundle();
            call.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts(PhoneAccount.SCHEME_TEL, safeAddress(charId), null));
            call.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras);
            // true only means this request did not throw here.
            tm.addNewIncomingCall(handle(ctx), call);
            return true;
        } catch (Throwable e) {
            Timber.tag(TAG).w(e, "addNewIncomingCall failed");
            return false;
        }
    }

    /** tel: 地址只允许 0-9 / # / * / + / 字母。其他字符全部剥掉，剥完为空时用兜底号码。 */
    static String safeAddress(String raw) {
        // Example: "ab-12_*" becomes "ab12*"; null, empty or fully stripped input such as
        // all-Chinese text falls back to the fixed number.
        String s = (raw == null ? "" : raw).replaceAll("[^0-9a-zA-Z+#*]", "");
        if (s.isEmpty()) s = "10086";
        return s;
    }

    /** 拉起主界面。 */
    static void openApp(Context ctx) {
        try {
            Intent i = new Intent(ctx, MainActivity.class);
            // NEW_TASK lets this start from a non-Activity context; SINGLE_TOP and
            // REORDER_TO_FRONT bring an existing main screen forward instead of stacking another.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
        } catch (Throwable e) {
            Timber.tag(TAG).w(e, "openApp failed");
        }
    }

    /** 结束当前正在进行的 call：通过 CallBus 找到活动的 Connection 并让它结束。 */
    static void endActiveCall() {
        YanxiConnection c = CallBus.active();
        // Does nothing when no call is active.
        if (c != null) c.finishFromApp();
    }
}
