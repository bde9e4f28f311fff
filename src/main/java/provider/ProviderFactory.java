/*
 * Builds a ProvidedService from five injected providers: get() reads four of them and passes the
 * values to assemble, which casts two of them and calls the ProvidedService constructor. The
 * Boolean provider is passed as the provider itself, not its value.
 */
package provider;

public final class ProviderFactory implements k0.b_2<ProvidedService> {
    private final W3.a_2<s0.a_2> sourceProvider;
    private final W3.a_2<s0.a_2> targetProvider;
    private final W3.a_2<RequestParams> retryProvider;
    private final W3.a_2<ServiceDependency> caseProvider;
    private final W3.a_2<Boolean> fallbackProvider;

    public ProviderFactory(W3.a_2<s0.a_2> sourceProvider, W3.a_2<s0.a_2> targetProvider, W3.a_2<RequestParams> retryProvider, W3.a_2<ServiceDependency> caseProvider, W3.a_2<Boolean> fallbackProvider) {
        this.sourceProvider = sourceProvider;
        this.targetProvider = targetProvider;
        this.retryProvider = retryProvider;
        this.caseProvider = caseProvider;
        this.fallbackProvider = fallbackProvider;
    }

    public static ProviderFactory create(W3.a_2<s0.a_2> sourceProvider, W3.a_2<s0.a_2> targetProvider, W3.a_2<RequestParams> retryProvider, W3.a_2<ServiceDependency> caseProvider, W3.a_2<Boolean> fallbackProvider) {
        return new ProviderFactory(sourceProvider, targetProvider, retryProvider, caseProvider, fallbackProvider);
    }

    /**
     * The retry and case arguments arrive as Object and are cast here, so a value of the wrong
     * type fails with ClassCastException before any ProvidedService is built.
     */
    public static ProvidedService assemble(s0.a_2 sourceProvider, s0.a_2 targetProvider, Object retryProvider, Object caseProvider, W3.a_2<Boolean> fallbackProvider) {
        return new ProvidedService(sourceProvider, targetProvider, (RequestParams) retryProvider, (ServiceDependency) caseProvider, fallbackProvider);
    }

    @Override
    public ProvidedService get() {
        // Every call reads the four providers again, left to right from source to case.
        return assemble(sourceProvider.get(), targetProvider.get(), retryProvider.get(), caseProvider.get(), fallbackProvider);
    }
}
