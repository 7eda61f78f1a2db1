package common;

import api.StatusResult;

import com.google.android.gms.common.api.Status;

import tasks.ReviewTaskSource;

/**
 * Stand-in for Play services' pending-result-to-task bridge (not rebuilt here): completes the
 * task with the converted result on status 0, else fails it with the status.
 */
public final class ResultTaskListener {
   public final ReviewTaskSource source;
   public final ResultConverter converter;

   public ResultTaskListener(Object pendingResult, ReviewTaskSource source, ResultConverter converter) {
      this.source = source;
      this.converter = converter;
   }

   public final void complete(Object result) {
      Status status = ((StatusResult)result).getStatus();
      if (status.code == 0) {
         this.source.a.setResult(this.converter.convert((StatusResult)result));
      } else {
         this.source.a.g(new Exception(status.toString()));
      }
   }
}
