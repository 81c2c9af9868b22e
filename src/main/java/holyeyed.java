/**
 * String helper: the text a StringBuffer holds.
 */
public final class holyeyed {

  public static String str(StringBuffer sb) {
    return sb.toString();
  }
}
