// Stand-in for the sign-in plug-in's interface (see README): sign-in services are not rebuilt here.
package ee.forgr.capacitor.social.login;

/** Marks a MainActivity that hands Google sign-in results on to the plug-in. */
public interface ModifiedMainActivityForSocialLoginPlugin {
  void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin();
}
