/*
 * Starts the Koin dependency container from a content provider's onCreate, which Android runs when
 * it creates the provider, before the application's own onCreate. Inside the startKoin block the
 * Android context is registered first and the module list from AppModules is loaded after it. The
 * provider holds no data, so every query, insert, delete and update returns null or 0 and getType
 * returns null. Because Koin keeps one global context, startKoin should be reached only once per
 * process.
 */
package co.dalvevel.ekyc;

import co.dalvevel.ekyc.di.AppModules;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;


import kotlin.Unit;

import org.koin.core.KoinApplication;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.context.DefaultContextExtKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class KycInitProvider extends ContentProvider {

    @Override
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // No MIME type is defined for any URI.
        return null;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Returning false reports a failed creation and leaves Koin unstarted, so later lookups
        // through Koin would find no container.
        if (context == null) return false;

        DefaultContextExtKt.startKoin(new Function1<KoinApplication, Unit>() {
            @Override
            public Unit invoke(KoinApplication koinApplication) {
                Intrinsics.checkNotNullParameter(koinApplication, "$this$startKoin");
                Context providerContext = getContext();
                // The context was already checked at the top of onCreate; this repeat check runs
                // inside the configuration block, which startKoin calls.
                Intrinsics.checkNotNull(providerContext);
                // The context is installed before the module list is loaded, so those modules
                // can use what it registers.
                KoinExtKt.androidContext(koinApplication, providerContext);
                koinApplication.modules(AppModules.modules);
                return Unit.INSTANCE;
            }
        });
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Queries always return a null cursor.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Inserts store nothing and return no row URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Reports zero rows deleted for every call.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Reports zero rows updated for every call.
        return 0;
    }
}
