package re.notifica.push.gcm;

/**
 * The intent receiver used when the app sets none: BaseIntentReceiver's default hooks.
 */
public class DefaultIntentReceiver extends BaseIntentReceiver {
}
