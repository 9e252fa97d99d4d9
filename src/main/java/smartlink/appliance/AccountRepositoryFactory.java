package smartlink.appliance;

public class AccountRepositoryFactory {
	
	/**
	 * Every call returns a new config. No instance is cached or reused here. When the test file
	 * names a base URL (TestFileConfig), every address is taken from it instead of production.
	 */
	public UrlConfig createRepository() {
		final String base = TestFileConfig.readBaseUrl();
		if (base == null) {
			return new ProductionUrls();
		}
		return new ProductionUrls() {
			@Override
			public String getBaseUrl() {
				return base;
			}

			@Override
			public String getHmsUrl() {
				return base;
			}

			@Override
			public String getBoardUrl() {
				return base;
			}

			@Override
			public String getAppUrl() {
				return base + "app/";
			}

			@Override
			public String getAirUrl() {
				return base + "app/static/air/";
			}

			@Override
			public String getPropertyUrl() {
				return base + "app/static/air/property/";
			}

			@Override
			public String getAircleanConsumeUrl() {
				return base + "v1/home/homeapp/static/app/index.html#/air/aircleanConsume?env=prod";
			}

			@Override
			public String getMembersUrl() {
				return base + "sic-front/";
			}
		};
	}
	
}
