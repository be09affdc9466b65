/*
 * Creates a map view delegate once zzb sees a listener and no delegate yet; a stores the listener
 * and then calls zzb. The context and GoogleMapOptions fixed in the constructor build the
 * delegate, and the container goes into the zzag wrapper. Callbacks given to zza before creation
 * wait in a list, then go to getMapAsync and the list is cleared.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.RemoteException;
import android.view.ViewGroup;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.zzcb;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Creates the map view delegate once the listener is known; map callbacks are queued until then.
final class zzah extends DeferredLifecycleHelper<zzag> {

   protected OnDelegateCreatedListener<zzag> a;
   /**
    * Callbacks waiting for the delegate, in arrival order; emptied only after a successful
    * creation.
    */
   private final List<OnMapReadyCallback> zze = new ArrayList<>();
   private final ViewGroup zzb;
   private final Context zzc;
   private final GoogleMapOptions zzd;

   /**
    * All three values are kept for the later zzb call, which only the listener's arrival triggers.
    */
   zzah(ViewGroup container, Context context, GoogleMapOptions options) {
      this.zzb = container;
      this.zzc = context;
      this.zzd = options;
   }

   @Override
   protected final void a(OnDelegateCreatedListener<zzag> listener) {
      this.a = listener;
      this.zzb();
   }

   public final void zza(OnMapReadyCallback callback) {
      if(this.getDelegate() != null) {
         ((zzag)this.getDelegate()).getMapAsync(callback);
      } else {
         this.zze.add(callback);
      }

   }

   public final void zzb() {
      if(this.a != null && this.getDelegate() == null) {
         try {
            // never runs; keeps the RemoteException handler below valid
            if (false) {
               throw (RemoteException) null;
            }
            MapsInitializer.initialize(this.zzc);
            IMapViewDelegate delegate = zzcb.zza(this.zzc, null).zzg(ObjectWrapper.wrap(this.zzc), this.zzd);
            // A null result leaves the delegate unset and the callbacks queued, so a later zzb
            // call can try again.
            if(delegate == null) {
               return;
            }

            this.a.onDelegateCreated(new zzag(this.zzb, delegate));
            // The replay uses getDelegate, so it relies on the listener having stored the zzag
            // wrapper.
            Iterator<OnMapReadyCallback> iterator = this.zze.iterator();

            while(iterator.hasNext()) {
               OnMapReadyCallback callback = iterator.next();
               ((zzag)this.getDelegate()).getMapAsync(callback);
            }

            this.zze.clear();
         } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
         } catch (GooglePlayServicesNotAvailableException e) {
            // If Google Play services is unavailable, nothing is created and the queue is kept for
            // a later zzb call.
            ;
         }

      }
   }
}
