package zalderex.transfer.client.util;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.util.List;

/**
 * Security manager whose only refusals are file accesses to the given drive roots (e.g. "A:/"),
 * so that browsing never touches them. Everything else is allowed.
 */
public class CustomSM extends SecurityManager {

	private List drives = null;

	public CustomSM(List drives) {
		super();
		this.drives = drives;
	}

	public void checkPermission(Permission perm) {
		if (perm instanceof FilePermission) {
			String path = perm.getName().replace(File.separatorChar, '/').toLowerCase();
			for (int i = 0; i < drives.size(); i++) {
				String drive = ((String) drives.get(i)).replace('\\', '/');
				if (path.startsWith(drive.toLowerCase())) {
					throw new SecurityException("Access to " + drive + " denied");
				}
			}
		}
	}

	public void checkPermission(Permission perm, Object context) {
		checkPermission(perm);
	}
}
