/*
 * Maps each protocol constant to a fixed, unmodifiable set of accepted response codes and answers
 * membership checks against it.
 */
package dev.jalrelor.fitconnect.jwkvalidator.x5c.net;

import java.util.Set;

public enum ValidResponseCodes {

   HTTP(Set.of(200)),
   FTP(Set.of(200, 201));

   private final Set<Integer> validResponseCodes;

   ValidResponseCodes(Set<Integer> validResonseCodes) {
      this.validResponseCodes = validResonseCodes;
   }

   /**
    * Only exact matches count, so for HTTP a 201 returns false while FTP accepts it.
    */
   public boolean contains(int responseCode) {
      return validResponseCodes.contains(responseCode);
   }
}
