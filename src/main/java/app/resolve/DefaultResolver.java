/*
 * Supplies a single shared Resolver: its factory returns the same INSTANCE whatever dialog or
 * placesInline flag it is given, so every caller shares one object.
 */
package app.resolve;

import app.quiz.review.TrainingSetupDialog;

public class DefaultResolver implements Resolver {
   static final DefaultResolver INSTANCE =
         new DefaultResolver();

   private static final ResolverFactory FACTORY =
      new DefaultResolverFactory();

   public static ResolverFactory getFactory() {
      return FACTORY;
   }

   // Factory that always hands out the shared instance.
   public static class DefaultResolverFactory
         implements ResolverFactory {
      @Override
      public Resolver resolve(final TrainingSetupDialog manager,
          final boolean placesInline) {
         return INSTANCE;
      }
   }
}
