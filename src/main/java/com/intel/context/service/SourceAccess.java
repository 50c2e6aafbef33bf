/*
 * A thin delegate from the CAC's calls to a SourceAccessService. As Host drives it, init comes
 * once, then activateContext and deactivateContext for each subscriber identity.
 */
package com.intel.context.service;

/**
 * What the CAC holds to drive a registered source: each call reaches the service's own.
 */
public class SourceAccess {
  /**
   * Not null-checked; every method dereferences it.
   */
  private SourceAccessService service;

  public SourceAccess(SourceAccessService sourceAccessService) {
    service = sourceAccessService;
  }

  public void init(SourceEngineAccess engine) {
    service.init(engine);
  }

  public boolean activateContext(SubscriptionTuplet options, DataSetIdent ident,
      SourcePublisher sourcePublisher) throws CFException {
    return service.activateContext(options, ident, sourcePublisher);
  }

  public boolean deactivateContext(DataSetIdent ident) throws CFException {
    return service.deactivateContext(ident);
  }

  public void updateContext() {
    service.updateContext();
  }
}
