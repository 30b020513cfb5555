/*
 * Holds build-wide constants: the site base address and a preview-login switch.
 */
package sk.welvelio.test1;

final class BuildSite {
    static final String SITE = "https://www.drivingschool.example";
    static final boolean ALLOW_PREVIEW_LOGIN = false;

    private BuildSite() {}
}
