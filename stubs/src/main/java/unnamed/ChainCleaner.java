// Stand-in for OkHttp CertificateChainCleaner: the optional tag of ResultKey (CertificatePinner).
package unnamed;

public class ChainCleaner {
}
