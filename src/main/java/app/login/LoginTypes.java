/*
 * Maps stored login codes to a fixed set of login kinds and falls back to NO_LOGIN. Each constant
 * keeps only its code; the other constructor arguments are ignored.
 */
package app.login;

public class LoginTypes {

    public enum LoginType {
        NO_LOGIN("no_login", "", false, false),
        LOGISTICS("logistics2", "", true, false),
        ADMIN("manager2", "", false, true);

        public String code;

        LoginType(
                final String code,
                final String pwd,
                boolean isLogistics,
                boolean isAdmin) {
            this.code = code;
        }
    }

    public static LoginType fromCode(String code) {
        for (LoginType type : LoginType.values()) {
            // Exact, case-sensitive match; a null or unknown code such as "Logistics2" returns
            // NO_LOGIN.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return LoginType.NO_LOGIN;
    }

    public static final String[] delimiters = {"#", "key="};

}
