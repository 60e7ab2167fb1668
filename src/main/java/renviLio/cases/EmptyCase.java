/*
 * Case that CaseFactory returns when no single case matches: construct and refreshBehaviors only
 * log warnings, and isHonoured always reports false.
 */
package renviLio.cases;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EmptyCase implements Case {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.rackcompleter." + EmptyCase.class.getSimpleName());

	@Override
	public void construct() {
		logger.warn("Executed empty case...");
	}

	@Override
	public boolean isHonoured() {
		return false;
	}

	@Override
	public void refreshBehaviors() {
		logger.warn("Refreshed empty case behaviors...");
	}

}
