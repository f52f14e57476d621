/*
 * Starts the service through Robolectric and reads the two XML resources with a pull parser. Their
 * android:accountType is compared with the value the code computes, so a type changed in one place
 * alone fails the test.
 */
package com.vellatro.carddav.authenticator;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.IBinder;

import com.vellatro.carddav_sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The app's account type for Android: its service binds the authenticator, and the authenticator
 * and the sync adapter declare the type that Authenticator.getAccountType gives.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    private final Application mContext = RuntimeEnvironment.getApplication();

    private String declaredAccountType(int xml) throws Exception {
        XmlResourceParser parser = mContext.getResources().getXml(xml);
        // Skips to the first start tag, the resource's root element, where the accountType
        // attribute is read.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        // The attribute must reference a string resource. Its id is resolved through getString, so
        // the comparison is on the resolved text.
        return mContext.getString(parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0));
    }

    @Test
    public void serviceBindsTheAuthenticatorOfTheDeclaredAccountType() throws Exception {
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        IBinder binder = Robolectric.buildService(AuthenticationService.class, intent).create().get().onBind(intent);
        // The binder's descriptor shows onBind returned the framework's account authenticator
        // interface.
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
        assertEquals(Authenticator.getAccountType(mContext), declaredAccountType(R.xml.authenticator));
        assertEquals(Authenticator.getAccountType(mContext), declaredAccountType(R.xml.syncadapter));
    }
}
