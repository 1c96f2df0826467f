// Test-side Robolectric shadow (host fix, not app code): Robolectric's SearchManager knows no searchable
// activity; this one reads the activity's searchable meta-data as Android does, so a SearchView can submit.
package com.quarenia.tiaflorita;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

@Implements(SearchManager.class)
public class ShadowSearchManagerBuscable {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName actividad) throws PackageManager.NameNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        int xml = app.getPackageManager().getActivityInfo(actividad, PackageManager.GET_META_DATA)
                .metaData.getInt("android.app.searchable");
        return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, app),
                ClassParameter.from(XmlPullParser.class, app.getResources().getXml(xml)),
                ClassParameter.from(ComponentName.class, actividad));
    }
}
