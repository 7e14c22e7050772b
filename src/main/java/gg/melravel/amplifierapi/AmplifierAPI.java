package gg.melravel.amplifierapi;

/**
 * Where other plug-ins get Amplifier's API: the plug-in sets itself here when it enables.
 */
public final class AmplifierAPI {

    private static IAmplifierAPI api;

    private AmplifierAPI() {
    }

    public static IAmplifierAPI getApi() {
        return api;
    }

    public static void setApi(IAmplifierAPI api) {
        AmplifierAPI.api = api;
    }
}
