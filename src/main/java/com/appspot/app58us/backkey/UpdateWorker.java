package com.appspot.app58us.backkey;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class UpdateWorker extends Worker {
   private Context context;

   public UpdateWorker(Context context, WorkerParameters workerParams) {
      super(context, workerParams);
      this.context = context;
   }

   /**
    * Completes at once. Logging is its only side effect, and every run returns the same
    * ListenableWorker.Result.success() result.
    */
   @Override
   public ListenableWorker.Result doWork() {
      Log.d("UpdateWorker", "doWork START");
      Log.d("UpdateWorker", "doWork END");
      return ListenableWorker.Result.success();
   }

}
