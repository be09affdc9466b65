/*
 * Creates a map delegate for an androidx Fragment only when zzc sees an activity, a listener and
 * no delegate yet. access$000 and a each store their value and then call zzc, so they may arrive
 * in either order. Callbacks given to zzb before creation wait in a list, then go to the new
 * delegate's getMapAsync and the list is cleared.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.zzcb;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Creates the support map fragment delegate once both the activity and the listener are known;
// map callbacks are queued until then.
final class zzav extends DeferredLifecycleHelper<zzau> {

   /**
    * Receives the new zzau wrapper; zzc does nothing while it is null.
    */
   protected OnDelegateCreatedListener<zzau> a;
   Activity zzc;
   /**
    * Callbacks waiting for the delegate, in arrival order; emptied only after a successful
    * creation.
    */
   private final List<OnMapReadyCallback> zzd = new ArrayList<>();
   private final Fragment zzb;

   zzav(Fragment fragment) {
      this.zzb = fragment;
   }

   static void access$000(zzav helper, Activity activity) {
      helper.zzc = activity;
      helper.zzc();
   }

   @Override
   protected final void a(OnDelegateCreatedListener<zzau> listener) {
      this.a = listener;
      this.zzc();
   }

   public final void zzb(OnMapReadyCallback callback) {
      if(this.getDelegate() != null) {
         ((zzau)this.getDelegate()).getMapAsync(callback);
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
            IMapFragmentDelegate delegate = zzcb.zza(this.zzc, null).zzf(ObjectWrapper.wrap(this.zzc));
            // A null result leaves the delegate unset and the callbacks queued, so a later zzc
            // call can try again.
            if(delegate == null) {
               return;
            }

            this.a.onDelegateCreated(new zzau(this.zzb, delegate));
            // The replay uses getDelegate, so it relies on the listener having stored the wrapper;
            // with two queued callbacks, both reach getMapAsync in order.
            Iterator<OnMapReadyCallback> iterator = this.zzd.iterator();

            while(iterator.hasNext()) {
               OnMapReadyCallback callback = iterator.next();
               ((zzau)this.getDelegate()).getMapAsync(callback);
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
