/*
 * Builds hosts for the start and login tests in two states: a phone that has never used the app,
 * and one whose user has logged in before. A returning host gets a cloud account and a saved app
 * account, current user and agreed terms version that all match. Both kinds start the host with
 * the same sign-in member, built by member, and accountOf finds the cloud account a login created.
 */
package jp.co.welrirel.hms.smartlink.activity;

import org.json.JSONObject;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import launcher.Host;
import smartlink.appliance.ApplianceInfo;
import standin.CloudServer;
import standin.SignInService;

/**
 * What the start and login tests share: the host (stand-in cloud and sign-in service, the app
 * pointed at them), a member of the sign-in service, and for a returning user the state a first
 * login leaves behind on the phone and in the cloud.
 */
final class StartTestBed {
    /**
     * Only static helpers; never instantiated.
     */
    private StartTestBed() {
    }

    /** A phone that has never used the app; the sign-in service knows member memberNo. */
    static Host fresh(String memberNo) throws Exception {
        return Host.start(member(memberNo));
    }

    static SignInService.Member member(String memberNo) {
        return new SignInService.Member(memberNo, "Member " + memberNo, memberNo.toLowerCase() + "@example.com", "1000001");
    }

    /**
     * A phone whose user has logged in before: the cloud knows the account with its nickname and
     * terminal, and the app keeps the account (as LoginManager saves it), the current user and
     * the terms version it agreed to.
     */
    static Host returning(String memberNo, String nickname, String agreedTerms) throws Exception {
        Host host = Host.start(member(memberNo));
        CloudServer.Account account;
        // The account is filled under the cloud's lock, the same one accountOf takes, so code
        // holding that lock sees it only once it is complete.
        synchronized (host.cloud) {
            account = host.cloud.newAccount();
            account.userId = memberNo;
            account.nickname = nickname;
            account.mailAddr = memberNo.toLowerCase() + "@example.com";
            account.terminal = new JSONObject().put("name", nickname).put("os", "Android")
                    .put("osVersion", "14").put("pushId", "").put("appName", "SmartLink");
        }
        AppModel app = (AppModel) host.app;
        ApplianceInfo info = new ApplianceInfo();
        info.setSerial(memberNo);
        info.setModel(account.mailAddr);
        // terminalAppId is not set in this method, so the address takes whatever newAccount gave
        // the account.
        info.setAddress(account.terminalAppId);
        info.setNote(nickname);
        info.setActive(true);
        app.setAccountInfo(info);
        app.saveAccountInfo();
        // The account is saved before clearAccountPref runs, and the terms version is stored last.
        app.clearAccountPref();
        PrefStore.saveVermsVersion(app, agreedTerms);
        return host;
    }

    /** The cloud account the member logged in to, or null. */
    static CloudServer.Account accountOf(Host host, String memberNo) {
        synchronized (host.cloud) {
            for (CloudServer.Account account : host.cloud.accounts.values()) {
                // Returns the first account whose userId matches; memberNo must not be null.
                if (memberNo.equals(account.userId)) return account;
            }
            return null;
        }
    }
}
