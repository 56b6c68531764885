/*
 * Declares how a Resolver is obtained for a dialog and placement flag.
 */
package app.resolve;

import app.quiz.review.TrainingSetupDialog;

public interface ResolverFactory {
   Resolver resolve(TrainingSetupDialog manager,
                    boolean placesInline);
}
