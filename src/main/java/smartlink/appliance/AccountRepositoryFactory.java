package smartlink.appliance;

public class AccountRepositoryFactory {
	
	/**
	 * Every call returns a new ProductionUrls. No instance is cached or reused here.
	 */
	public UrlConfig createRepository() {
		return new ProductionUrls();
	}
	
}
