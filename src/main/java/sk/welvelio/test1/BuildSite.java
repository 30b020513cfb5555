/*
 * Holds build-wide constants: the site base address, which the system property
 * sk.welvelio.test1.site can point elsewhere, and a preview-login switch.
 */
package sk.welvelio.test1;

final class BuildSite {
    static final String SITE = System.getProperty("sk.welvelio.test1.site", "https://www.drivingschool.example");
    static final boolean ALLOW_PREVIEW_LOGIN = false;

    private BuildSite() {}
}
