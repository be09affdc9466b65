/*
 * Creates a Street View panorama view delegate once zzb sees a listener and no delegate yet; a
 * stores the listener and then calls zzb. The context and StreetViewPanoramaOptions fixed in the
 * constructor build the delegate, and the container goes into the zzar wrapper. Callbacks given to
 * zza before creation wait in a list, then go to getStreetViewPanoramaAsync and the list is
 * cleared.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.RemoteException;
import android.view.ViewGroup;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.maps.internal.IStreetViewPanoramaViewDelegate;
import com.google.android.gms.maps.internal.zzcb;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Creates the Street View view delegate once the listener is known; panorama callbacks are queued until then.
final class zzas extends DeferredLifecycleHelper<zzar> {

   protected OnDelegateCreatedListener<zzar> a;
   /**
    * Panorama callbacks waiting for the delegate, in arrival order; emptied only after the
    * listener is notified.
    */
   private final List<OnStreetViewPanoramaReadyCallback> zze = new ArrayList<>();
   private final ViewGroup zzb;
   private final Context zzc;
   private final StreetViewPanoramaOptions zzd;

   /**
    * All three values are kept for the later zzb call, which only the listener's arrival triggers.
    */
   zzas(ViewGroup container, Context context, StreetViewPanoramaOptions options) {
      this.zzb = container;
      this.zzc = context;
      this.zzd = options;
   }

   @Override
   protected final void a(OnDelegateCreatedListener<zzar> listener) {
      this.a = listener;
      this.zzb();
   }

   public final void zza(OnStreetViewPanoramaReadyCallback callback) {
      if(this.getDelegate() != null) {
         ((zzar)this.getDelegate()).getStreetViewPanoramaAsync(callback);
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
            IStreetViewPanoramaViewDelegate delegate = zzcb.zza(this.zzc, null).zzi(ObjectWrapper.wrap(this.zzc), this.zzd);
            // The delegate goes to the wrapper as returned, with no null check here.
            this.a.onDelegateCreated(new zzar(this.zzb, delegate));
            // The replay uses getDelegate, so it relies on the listener having stored the zzar
            // wrapper.
            Iterator<OnStreetViewPanoramaReadyCallback> iterator = this.zze.iterator();

            while(iterator.hasNext()) {
               OnStreetViewPanoramaReadyCallback callback = iterator.next();
               ((zzar)this.getDelegate()).getStreetViewPanoramaAsync(callback);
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
