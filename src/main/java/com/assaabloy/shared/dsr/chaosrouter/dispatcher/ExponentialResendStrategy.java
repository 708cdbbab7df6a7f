/*
 * Spaces out resends after failures with exponentially growing waits. Each failure records its
 * time and sets the wait to minWait × exponent^(failures − 1). A success or a reset clears all
 * state, so sending is allowed again at once.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

public class ExponentialResendStrategy implements ResendStrategy {
    
      private final long minWaitBetweenResendsMS;
      private long lastResend = 0L;
      private long timeToWait = 0L;
      private int resendCounter = 0;
      private final long exponent;

      public ExponentialResendStrategy(long resendWait, long exponent) {
      minWaitBetweenResendsMS=resendWait;
      this.exponent = exponent;
      }

      @Override
      public void setStatusForLastCall(boolean success) {
          if (success) {
              reset();
          }
          else {
              lastResend = System.currentTimeMillis();
              resendCounter++;
              timeToWait = calculateWaitingTime();
          }
      }
      

      @Override
      public boolean isReadyToSend() {
              if(lastResend==0L) {
                  return true;
              }
              // Ready only once strictly more than the wait has passed. A zero lastResend means no
              // failure is recorded.
              return ((System.currentTimeMillis()-lastResend)>timeToWait);
      }

      @Override
      public void reset() {
          lastResend=0L;
          resendCounter=0;
          timeToWait=0L;
      }

      @Override
      public long getWaitingTimeUntilReadyToSend() {
          if(isReadyToSend()) {
              return 0;
          }
          return timeToWait-(System.currentTimeMillis()-lastResend);
          
      }
      
      private long calculateWaitingTime() {
          // For example, with resendWait 1000 and exponent 2, the first three failures give waits
          // of 1000, 2000 and 4000 ms.
          Double waitingTime=minWaitBetweenResendsMS* Math.pow (exponent,resendCounter-1);
          return waitingTime.longValue();
      }

}
