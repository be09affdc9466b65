/*
 * Creates a Street View panorama fragment delegate only when zzc sees an activity, a listener and
 * no delegate yet. access$000 and a each store their value and then call zzc, so they may arrive
 * in either order. Callbacks given to zzb before creation wait in a list, then go to the new
 * delegate's getStreetViewPanoramaAsync and the list is cleared.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.app.Fragment;
import android.os.RemoteException;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate;
import com.google.android.gms.maps.internal.zzcb;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Creates the Street View fragment delegate once both the activity and the listener are known;
// panorama callbacks are queued until then.
final class zzao extends DeferredLifecycleHelper<zzan> {

   /**
    * Receives the new zzan wrapper; zzc does nothing while it is null.
    */
   protected OnDelegateCreatedListener<zzan> a;
   Activity zzc;
   /**
    * Panorama callbacks waiting for the delegate, in arrival order; emptied only after the
    * listener is notified.
    */
   private final List<OnStreetViewPanoramaReadyCallback> zzd = new ArrayList<>();
   private final Fragment zzb;

   zzao(Fragment fragment) {
      this.zzb = fragment;
   }

   /**
    * Stores the activity and retries creation, which proceeds only if the listener is already set.
    */
   static void access$000(zzao helper, Activity activity) {
      helper.zzc = activity;
      helper.zzc();
   }

   @Override
   protected final void a(OnDelegateCreatedListener<zzan> listener) {
      this.a = listener;
      this.zzc();
   }

   public final void zzb(OnStreetViewPanoramaReadyCallback callback) {
      if(this.getDelegate() != null) {
         ((zzan)this.getDelegate()).getStreetViewPanoramaAsync(callback);
      } else {
         this.zzd.add(callback);
      }

   }

   public final void zzc() {
      if(this.zzc != null && this.a != null && this.getDelegate() == null) {
         try {
            // never runs; keeps the RemoteException handler below valid
            if (false) {
               throw (RemoteException) null;
            }
            MapsInitializer.initialize(this.zzc);
            IStreetViewPanoramaFragmentDelegate delegate = zzcb.zza(this.zzc, null).zzh(ObjectWrapper.wrap(this.zzc));
            // The delegate goes to the wrapper as returned, with no null check here.
            this.a.onDelegateCreated(new zzan(this.zzb, delegate));
            // The replay uses getDelegate, so it relies on the listener having stored the zzan
            // wrapper.
            Iterator<OnStreetViewPanoramaReadyCallback> iterator = this.zzd.iterator();

            while(iterator.hasNext()) {
               OnStreetViewPanoramaReadyCallback callback = iterator.next();
               ((zzan)this.getDelegate()).getStreetViewPanoramaAsync(callback);
            }

            this.zzd.clear();
         } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
         } catch (GooglePlayServicesNotAvailableException e) {
            // If Google Play services is unavailable, nothing is created and the queue is kept for
            // a later zzc call.
            ;
         }

      }
   }
}
