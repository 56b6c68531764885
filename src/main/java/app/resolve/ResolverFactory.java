package app.resolve;

import dialog.SetManagerDialog;

/**
 * Maps a dialog and an inline-placement flag to the resolver that should serve them.
 */
public interface ResolverFactory {
   Resolver resolve(SetManagerDialog manager,
                    boolean placesInline);
}
