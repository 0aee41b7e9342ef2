/*
 * Static helpers used across the player: image loading that yields null on failure, file-name and
 * string handling, video detection by extension and elapsed-time formatting.
 */
import javax.microedition.lcdui.Image;

public final class Utils {

    public static Image loadImage(String imageFileName) {
        Image image = null;
        try {
            image = Image.createImage(imageFileName);
        } catch(Exception ex) {}
        return image;
	}

	public static String getBaseName(String path) {
        // Возвращает базовое имя файла без расширения
        if (path == null) return "";
        if (path.length() < 1) return "";
        int i = path.length();
        int f = path.length();
        while ((path.charAt(i-1) != '/') & (i-1 > 0)) i--;
        String n = path.substring(i, f);
        f = n.length()-1;
        while ((n.charAt(f) != '.') & (f > 0)) f--;
        n = n.substring(0, f);
        return n;
    }

    public static String[] splitByPipe(String s) {
	String[] result = null;
	if (s != null) {
	    int len = s.length();
	    if (len > 0) {
	        // Определение количества
	        int pc = 0;
			for (int i = 0; i < len; i++) {
				if (s.charAt(i) == '|') pc++;
			}
			// Инициализация массива
			result = new String[pc];
			// Разбиение строки
			int fromIndex = 0;
			// Each '|' closes one element, so "a|b|" yields {"a", "b"}; text after the last '|' is
			// not stored, and null or empty input returns null.
			for (int i = 0, j = 0; i < len; i++) {
				if (s.charAt(i) == '|') {
					result[j++] = s.substring(fromIndex, i);
					fromIndex = i+1;
				}
			}
		}
	}
	return result;
    }
	
	public static boolean equalStrings(String str1, String str2) {
        // The same reference, including both null, returns true at once; otherwise lengths are
        // compared before the char-by-char loop.
        if (str1 == str2) return true;
        if (str1.length() != str2.length()) return false;
        boolean isEqual = true;
        for (int i = 0, len = str1.length(); i < len; i++) {
            if (str1.charAt(i) != str2.charAt(i)) {
                isEqual = false;
                break;
            }
        }
        return isEqual;
	}

    public static boolean isVideoFile(String filename) {
        if (filename == null) return false;
        boolean result = false;
        // Lower-cased once, so extensions in Config.videoTypes must be lower-case to match.
        String fn = filename.toLowerCase();
        for (int i = 0; i < Config.videoTypes.length; i++) {
            if (fn.endsWith(Config.videoTypes[i])) {
                result = true;
                break;
            }
        }
        return result;
	}

    public static String formatTime(long microseconds) {
        // Неположительное значение даёт "00:00"
        if (microseconds > 0) {
            String ls = ""; // Результат
            // Input is in microseconds and minutes are not wrapped into hours, so 125,000,000
            // gives "02:05" and 3,700 seconds gives "61:40".
            long totalSeconds = microseconds/1000000;
            long minutes = totalSeconds/60;
            long seconds = totalSeconds%60;
            ls += minutes < 10 ? "0" : "";
            ls += minutes;
            ls += ":";
            ls += seconds < 10 ? "0" : "";
            ls += seconds;
            return ls;
        } else {
            return "00:00";
        }
    }

}
