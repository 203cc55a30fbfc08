/*
 * Provides the shared machinery for fuzzy k-means: a pluggable distance, fuzzifier m, objective,
 * validity, initialization, copy and averaging function, plus several static validity indices.
 * invokeFuzzyKMeans builds one FuzzyKMeansState holding the data, centres (kMeans), membership
 * matrix and squared distances to centres. It initializes that state, then alternates centre
 * recomputation with membership updates until the objective settles. The validity indices only
 * read that state after clustering and write their result into state.validity, most also into
 * state.sumDist. computeMembership reuses the same membership update against fixed centroids to
 * assign new data.
 */
package clustering;

import java.util.logging.Level;
import java.util.logging.Logger;

import weka.core.Utils;

import xxl.core.functions.Function;

/**
 * This class can be used as a base class for implementing fuzzy k-means
 * clustering algorithms.
 */
public abstract class AbstractFuzzyKMeans implements FuzzyKMeansClustering {
    /**
     * a logger
     */
    static Logger logger = Logger.getLogger("Test");


    /**
     * Separation of two fuzzy clusters.
     */
    public static FuzzyValidity SEPARATION = new FuzzyValidity() {
        // Scores a clustering as the fuzzy within-cluster sum (u^m times squared distance to each
        // centre) divided by dataCount times the smallest squared distance between two centres;
        // tighter clusters and wider-spaced centres give a lower value.
        public double invoke(FuzzyKMeansState state) {
            AbstractFuzzyKMeans fkmc = (AbstractFuzzyKMeans) state.fkmc;

            double result = 0;
            double minDist = Double.MAX_VALUE, dist;
            int count = 0;
            double m;
            // Each unordered pair of centres is visited once; with one cluster no pair exists,
            // minDist stays Double.MAX_VALUE and the final ratio is nearly zero.
            for (int l = 0; l < state.clusterCount; l++)
                for (int i = l + 1; i < state.clusterCount; i++) {
                    dist = fkmc.distance.squaredDistance(
                            state.kMeans[l],
                            state.kMeans[i]);
                    count++;
                    if (dist < minDist)
                        minDist = dist;
                }
            double[] sumOfClass = new double[state.clusterCount];
            // state.fuzzyCluster[i][l] is the membership of object i in cluster l, and
            // clusterSquaredDist[i][l] its squared distance to centre l; every index here reads
            // them with this layout.
            for (int i = 0; i < state.dataCount; i++) {
                double sum = 0;
                for (int l = 0; l < state.clusterCount; l++) {
                    double score = state.fuzzyCluster[i][l];
                    sum += score;
                    // m = 2 is squared directly instead of going through Math.pow.
                    if (fkmc.fuzzifier == 2)
                        m = score * score;
                    else
                        m = Math.pow(score, fkmc.fuzzifier);
                    sumOfClass[l] += m;
                    result +=
                            state.clusterSquaredDist[i][l] * m;
                }
                // With noise clustering the memberships of an object may sum to less than 1; the
                // remainder, clamped at 0, is its noise membership and is weighted by
                // squaredNoiseDistance. Example: memberships 0.5 and 0.3 leave 0.2, adding 0.04
                // times squaredNoiseDistance for m = 2.
                if (fkmc instanceof FuzzyKMeans &&
                        ((FuzzyKMeans) fkmc).noiseClustering) {
                    double score = 1.0 - sum;
                    if (score < 0.0)
                        score = 0.0;
                    if (fkmc.fuzzifier == 2)
                        m = score * score;
                    else
                        m = Math.pow(score, fkmc.fuzzifier);
                    result += ((FuzzyKMeans) fkmc).squaredNoiseDistance * m;
                }

            }
            // The raw weighted sum is kept in sumDist apart from the separation term.
            state.sumDist = result;
            double value;
            // Coinciding centres would divide by almost zero, so they get the worst score.
            // Example: result 20, dataCount 10, minDist 4 give 20 / 40 = 0.5.
            if (minDist < 0.00000000001)
                value = Double.MAX_VALUE;
            else
                value = result /
                        (state.dataCount * minDist);
            state.validity = value;
            return value;
        }
    };

    /**
     * A function that measures the 'compactness' of a fuzzy cluster.
     */
    public static FuzzyValidity CS = new FuzzyValidity() {
        // Sum over clusters of the largest membership-weighted pairwise data distance, divided by
        // the sum over clusters of the distance to the nearest other centre.
        public double invoke(FuzzyKMeansState state) {
            // The pair loops visit every unordered pair of data objects for every cluster; with
            // fewer than two objects no pair is seen, both sums stay 0 and the result is NaN.
            AbstractFuzzyKMeans fkmc = (AbstractFuzzyKMeans) state.fkmc;

            double sum1 = 0, sum2 = 0;
            double[] maxDistPerClass = new double[state.clusterCount];
            double[] minDistToCenter = new double[state.clusterCount];
            for (int i = 0; i < state.dataCount; i++) {
                for (int j = i + 1; j < state.dataCount; j++) {
                    double dist = fkmc.distance.distance(
                            state.data[i],
                            state.data[j]);
                    for (int l = 0; l < state.clusterCount;
                         l++) {
                        // A pair counts toward cluster l by the product of both memberships in l,
                        // so the maximum favours pairs that both belong strongly to l.
                        double sumOfPResponsibility =
                                state.fuzzyCluster[i][l] *
                                        state.fuzzyCluster[j][l] * dist;

                        // Compute the maximum distance
                        // within the same class :
                        if (sumOfPResponsibility > maxDistPerClass[l])
                            maxDistPerClass[l] = sumOfPResponsibility;
                        // Compute the minimum distance
                        // to another cluster center :
                        minDistToCenter[l] = Double.MAX_VALUE;
                        // The nearest other centre does not depend on i or j, so each pass writes
                        // the same value; with one cluster it stays Double.MAX_VALUE.
                        for (int k = 0; k < state.clusterCount; k++) {
                            if (k != l) {
                                double distBetweenCenters =
                                        fkmc.distance.distance(
                                                state.kMeans[l],
                                                state.kMeans[k]);
                                if (distBetweenCenters < minDistToCenter[l])
                                    minDistToCenter[l] = distBetweenCenters;
                            }
                        }
                    }
                }
            }
            for (int l = 0; l < state.clusterCount; l++) {
                sum1 += maxDistPerClass[l];
                sum2 += minDistToCenter[l];
            }
            // Example: maxima 2 and 3 with nearest-centre distances 5 and 5 give 5 / 10 = 0.5.
            double res = sum1 / sum2;
            state.validity = res;
            return res;
        }
    };

    /**
     * This is a new function that measures the 'compactness' of a fuzzy
     * cluster.
     */
    public static FuzzyValidity MYVF = new FuzzyValidity() {
        // Per cluster, multiplies its fuzzy squared-distance sum dist by lastDist, a sum over the
        // other centres of dist / (membership times squared centre distance), and adds these
        // terms. Clusters with fewer than three objects of membership above 0.5, or with lastDist
        // 0 among several clusters, get Double.MAX_VALUE / maxClusterCount instead. The
        // per-cluster figures go to the logger at FINER.
        public double invoke(FuzzyKMeansState state) {
            // compute sum of distance decrease
            Distance distance = state.fkmc.getDistance();
            double currDist = 0.0d, thisM = 0.0d;
            double lastDist[] = new double[state.clusterCount];
            double membership[] = new double[state.clusterCount];
            double dist[] = new double[state.clusterCount];
            int nbSharp[] = new int[state.clusterCount];
            double m = state.fkmc.getFuzzifier();
            double totalDist = 0.0d;

            for (int i = 0; i < state.dataCount; i++) {
                for (int j = 0; j < state.clusterCount; j++) {
                    currDist = 0.0d;

                    if (m == 2)
                        thisM = state.fuzzyCluster[i][j] *
                                state.fuzzyCluster[i][j];
                    else
                        thisM = Math.pow(state.fuzzyCluster[i][j], m);

                    currDist += state.clusterSquaredDist[i][j] *
                            thisM;

                    dist[j] += currDist;
                    membership[j] += thisM;
                    // totalDist is the fuzzy objective sum over all objects and clusters, later
                    // stored in sumDist.
                    totalDist += currDist;

                    // Objects with membership above 0.5 count as clearly belonging to cluster j;
                    // when memberships sum to 1, an object can be counted for at most one cluster.
                    if (state.fuzzyCluster[i][j] > 0.5f)
                        nbSharp[j]++;
                }
            }

            state.sumDist = totalDist;

            // now compute distance between kmeans
            if (state.clusterCount == 1)
                lastDist[0] = 0.0d;
            else {
                for (int i = 0; i < state.clusterCount; i++)
                    lastDist[i] = 0.0d;
                // Each pair adds dist / (membership * squared centre distance) to both clusters'
                // lastDist. Example: dist[0] = 8, membership[0] = 4 and squared centre distance 2
                // add 1 / ((4 * 2) / 8) = 1 to lastDist[0].
                for (int i = 0; i < state.clusterCount - 1; i++)
                    for (int j = i + 1; j < state.clusterCount; j++) {
                        currDist =
                                distance.squaredDistance(
                                        state.kMeans[i],
                                        state.kMeans[j]);
                        lastDist[i] +=
                                1.0 / ((membership[i] * currDist)
                                        / dist[i]);
                        lastDist[j] +=
                                1.0 / ((membership[j] * currDist)
                                        / dist[j]);
                    }
            }

            double val = 0;
            double[] valIntra = new double[state.clusterCount];
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("" + state.clusterCount + "\n");
            // Penalised clusters get Double.MAX_VALUE / maxClusterCount so that several such terms
            // can be added before reaching infinity; a single cluster with lastDist 0 scores 0.
            // Otherwise the example above gives valIntra = 8 * 1 = 8.
            for (int i = 0; i < state.clusterCount; i++) {
                // test if current cluster is too "fuzzy"
                if (nbSharp[i] < 3)
                    valIntra[i] = Double.MAX_VALUE / state.maxClusterCount;
                else
                if (lastDist[i] == 0.0)
                    if (state.clusterCount == 1)
                        // only one kmeans
                        valIntra[i] = 0.0;
                    else
                        valIntra[i] = Double.MAX_VALUE / state.maxClusterCount;
                else
                    // in other case, classical result
                    valIntra[i] = dist[i] * lastDist[i];

                // test infinite
                if (Double.isInfinite(valIntra[i]))
                    valIntra[i] = Double.MAX_VALUE / state.maxClusterCount;

                // Only the first two coordinates of double[] centres are logged.
                if (state.kMeans[i] instanceof double[] && ((double[]) state.kMeans[i]).length > 1)
                    strBuf.append(
                            (((double[]) state.kMeans[i])[0] + "," +
                                    ((double[]) state.kMeans[i])[1] + "  "));
                // The first logged figure is the fuzzy mean squared distance of cluster i to its
                // centre, dist / membership.
                strBuf.append(
                        (dist[i] / membership[i]) + ":" + lastDist[i] + " = " +
                                valIntra[i] + "    " + dist[i] + "    " +
                                membership[i] + "\n");
                // Overflow of the running sum is held at Double.MAX_VALUE so callers compare
                // finite values.
                val += valIntra[i];
                if (Double.isInfinite(val))
                    val = Double.MAX_VALUE;
            }
            if (Double.isInfinite(val))
                val = Double.MAX_VALUE;
            state.validity = val;
            // Both messages are built even when FINER logging is disabled.
            logger.log(Level.FINER, strBuf.toString());
            logger.log(Level.FINER, (state.clusterCount + "     " + val + "\n\n"));
            return val;
        }
    };

    /**
     * This is a new function that measures the 'compactness' of a fuzzy
     * cluster.
     */
    public static FuzzyValidity MYVF3 = new FuzzyValidity() {
        // Combines the total fuzzy squared-distance sum with a pairwise term: for each centre
        // pair, the sum of both clusters' mean fuzzy squared distances divided by the squared
        // distance between the centres. Each cluster that is weakly populated, or has zero
        // interDist among several clusters, adds a penalty of Double.MAX_VALUE / clusterCount.
        public double invoke(FuzzyKMeansState state) {
            // compute sum of distance decrease
            Distance distance = state.fkmc.getDistance();

            double currDist = 0.0d, thisM = 0.0d;
            double fuzzySum[] = new double[state.clusterCount];
            double interDist[] = new double[state.clusterCount];
            double dist[] = new double[state.clusterCount];
            int nbSharp[] = new int[state.clusterCount];
            double totalDist = 0.0d;
            double m = state.fkmc.getFuzzifier();
            for (int i = 0; i < state.dataCount; i++) {
                for (int j = 0; j < state.clusterCount; j++) {
                    currDist = 0.0d;

                    if (m == 2)
                        thisM = state.fuzzyCluster[i][j] * state.fuzzyCluster[i][j];
                    else
                        thisM = Math.pow(state.fuzzyCluster[i][j], m);

                    currDist += state.clusterSquaredDist[i][j] *
                            thisM;

                    dist[j] += currDist;
                    fuzzySum[j] += thisM;
                    totalDist += currDist;

                    if (state.fuzzyCluster[i][j] > 0.5f)
                        nbSharp[j]++;
                }
            }

            state.sumDist = totalDist;

            // now compute distance between clusters
            double sumInter = 0.0d;
            // Example: clusters with dist / fuzzySum of 1 and 3 and centres at squared distance 8
            // add 1 / (8 / 4) = 0.5 to sumInter; identical centres make this term infinite.
            for (int i = 0; i < state.clusterCount - 1; i++) {
                for (int j = i + 1; j < state.clusterCount; j++) {
                    currDist = distance.squaredDistance(
                            state.kMeans[i],
                            state.kMeans[j]);
                    sumInter +=
                            1.0 / (currDist /
                                    ((dist[i] / fuzzySum[i]) +
                                            (dist[j] / fuzzySum[j])));
                    // interDist accumulates summed centre distances; it is zero
                    // only when a centre coincides with all others.
                    interDist[i] += currDist;
                    interDist[j] += currDist;
                }
            }
            // now compute final "sharpness"
            double val = 0;

            int nbIntra = 0;
            // A cluster is penalised when fewer than three objects have membership above 0.5, or
            // when several clusters exist and its interDist is 0; the empty branch leaves a lone
            // cluster unpenalised.
            for (int i = 0; i < state.clusterCount; i++) {
                // too few data
                if (nbSharp[i] < 3)
                    nbIntra++;
                else
                if (interDist[i] == 0.0)
                    if (state.clusterCount == 1) {
                    } else    // cluster too far
                        nbIntra++;

            }
            // Example: totalDist 12, sumInter 0.5, dataCount 6 and no penalised cluster give 12 *
            // 0.5 / 6 = 1. Two or more penalised clusters make nbIntra * Double.MAX_VALUE
            // infinite, which the clamp below turns into Double.MAX_VALUE.
            val = (totalDist * sumInter / state.dataCount) +
                    ((((nbIntra) * Double.MAX_VALUE)) / state.clusterCount);

            if (Double.isInfinite(val))
                val = Double.MAX_VALUE;
            state.validity = val;
            logger.log(Level.FINER, (state.clusterCount + "     " + val + "\n\n"));
            return val;
        }
    };

    /**
     * This is a new function that measures the 'compactness' of a fuzzy
     * cluster.
     */
    public static FuzzyValidity MYVF4 = new FuzzyValidity() {
        // Like MYVF3 but with unsquared distances in the pairwise term: cluster spread is the
        // fuzzy mean of plain distances to the centre, and centre pairs are compared by plain
        // distance. The pairwise term is multiplied by the total squared-distance sum without
        // dividing by dataCount.
        public double invoke(FuzzyKMeansState state) {
            // compute sum of distance decrease
            Distance distance = state.fkmc.getDistance();

            double currDist = 0.0d, thisM = 0.0d;
            double[] fuzzySum = new double[state.clusterCount];
            double[] interDist = new double[state.clusterCount];
            double[] dist = new double[state.clusterCount];
            int[] nbSharp = new int[state.clusterCount];
            double m = state.fkmc.getFuzzifier();

            double totalDist = 0.0d;

            for (int i = 0; i < state.dataCount; i++) {
                // Each object is counted for the one cluster where its membership is largest, so
                // every object is counted exactly once, unlike the 0.5 threshold used by the other
                // indices.
                nbSharp[Utils.maxIndex(
                        state.fuzzyCluster[i])]++;
                for (int j = 0; j < state.clusterCount; j++) {
                    currDist = 0.0d;
                    if (m == 2)
                        thisM = state.fuzzyCluster[i][j] * state.fuzzyCluster[i][j];
                    else
                        thisM = Math.pow(state.fuzzyCluster[i][j], m);
                    // Taking the square root makes dist a sum of u^m times plain distance, while
                    // totalDist keeps squared distances.
                    dist[j] += (Math.pow(
                            state.clusterSquaredDist[i][j],
                            0.5)) * thisM;
                    fuzzySum[j] += thisM;
                    totalDist += state.clusterSquaredDist[i][j] *
                            thisM;
                }
            }

            state.sumDist = totalDist;

            // now compute distance between clusters
            double sumInter = 0.0d;
            double distBetweenCluster = 0.0d;
            // Example: centres at squared distance 16 are 4 apart, so spreads of 1 and 1 add 1 /
            // (4 / 2) = 0.5 to sumInter.
            for (int i = 0; i < state.clusterCount - 1; i++) {
                for (int k = i + 1; k < state.clusterCount; k++) {
                    distBetweenCluster =
                            (distance.squaredDistance(
                                    state.kMeans[i],
                                    state.kMeans[k]));
                    distBetweenCluster = Math.pow(distBetweenCluster, .5);
                    sumInter +=
                            1.0 / (distBetweenCluster /
                                    ((dist[i] / fuzzySum[i]) +
                                            (dist[k] / fuzzySum[k])));

                    interDist[i] += distBetweenCluster;
                    interDist[k] += distBetweenCluster;
                }
            }
            double valIntra;

            int nbIntra = 0;
            // Same penalty rule as MYVF3, written as one condition.
            for (int i = 0; i < state.clusterCount; i++) {
                if (nbSharp[i] < 3 ||
                        (interDist[i] == 0.0 && state.clusterCount > 1))
                    nbIntra++;

            }
            // Example: totalDist 10 and sumInter 0.3 with no penalised cluster give 3.
            valIntra = (totalDist *
                    (sumInter)) + ((nbIntra * Double.MAX_VALUE) / state.clusterCount);

            if (Double.isInfinite(valIntra))
                valIntra = Double.MAX_VALUE;
            state.validity = valIntra;
            logger.log(Level.FINER, (state.clusterCount + "     " + valIntra + "\n\n"));
            return valIntra;
        }
    };

    /**
     * This is a new function that measures the 'compactness' of a fuzzy
     * cluster.
     */
    public static FuzzyValidity MYVF1 = new FuzzyValidity() {
        // Multiplies the total fuzzy squared-distance sum by the pairwise spread-to-separation
        // term of MYVF3, averaged over clusterCount * (clusterCount - 1). No penalty term is
        // added; coinciding centres make sumInter infinite, and with a positive totalDist the
        // result too.
        public double invoke(FuzzyKMeansState state) {
            // compute sum of distance decrease
            Distance distance = state.fkmc.getDistance();

            double currDist = 0.0d;
            double[] dist = new double[state.clusterCount];
            double[] fuzzySum = new double[state.clusterCount];
            double[] interDist = new double[state.clusterCount];
            int[] nbSharp = new int[state.clusterCount];


            double m = state.fkmc.getFuzzifier();
            double thisM;
            double totalDist = 0.0d;

            for (int i = 0; i < state.dataCount; i++)
                for (int j = 0; j < state.clusterCount; j++) {
                    currDist = 0.0d;
                    if (m == 2)
                        thisM = state.fuzzyCluster[i][j] * state.fuzzyCluster[i][j];
                    else
                        thisM = Math.pow(state.fuzzyCluster[i][j], m);
                    currDist += state.clusterSquaredDist[i][j] *
                            thisM;
                    // Zero memberships add nothing to dist or fuzzySum anyway for positive m,
                    // since 0^m is 0.
                    if (state.fuzzyCluster[i][j] > 0.0f) {
                        dist[j] += currDist;
                        fuzzySum[j] += thisM;
                    }
                    totalDist += currDist;
                    if (state.fuzzyCluster[i][j] > 0.5f)
                        nbSharp[j]++;
                }

            state.sumDist = totalDist;

            // now compute distance between clusters
            double sumInter = 0.0d;
            for (int i = 0; i < state.clusterCount - 1; i++) {
                for (int k = i + 1; k < state.clusterCount; k++) {
                    currDist = distance.squaredDistance(state.kMeans[i],
                            state.kMeans[k]);

                    // Example: three clusters visit three pairs and the divisor is 3 * 2 = 6, so
                    // sumInter 1.2 with totalDist 5 yields 5 * 0.2 = 1.
                    sumInter +=
                            1.0 / (currDist /
                                    ((dist[i] / fuzzySum[i]) +
                                            (dist[k] / fuzzySum[k])));
                    if (Double.isInfinite(sumInter))
                        System.out.print("");
                    interDist[i] += currDist;
                    interDist[k] += currDist;
                }
            }

            // Divides by clusterCount * (clusterCount - 1); one cluster has no pair, and sumInter
            // stays 0.
            double valIntra = (totalDist *
                    (sumInter /
                            Math.max(1, state.clusterCount * (
                                    state.clusterCount - 1))));

            state.validity = valIntra;
            logger.log(Level.FINER, (state.clusterCount + "     " + valIntra + "\n\n"));
            return valIntra;
        }
    };

    /**
     * This is a new function that measures the 'compactness' of a fuzzy
     * cluster.
     */
    public static FuzzyValidity MYVF2 = new FuzzyValidity() {
        // Like MYVF1, but the total fuzzy squared-distance sum is first divided by dataCount, the
        // MYVF3 penalty is added for weakly populated clusters or zero summed centre distance, and
        // the result is clamped at Double.MAX_VALUE.
        public double invoke(FuzzyKMeansState state) {
            // compute sum of distance decrease
            Distance distance = state.fkmc.getDistance();
            double currDist = 0.0d, thisM = 0.0d;
            state.sumDist = 0.0;
            double lastDist[] = new double[state.clusterCount];
            double membership[] = new double[state.clusterCount];
            double dist[] = new double[state.clusterCount];
            int nbSharp[] = new int[state.clusterCount];
            double m = state.fkmc.getFuzzifier();
            double totalDist = 0.0d;

            for (int i = 0; i < state.dataCount; i++) {
                for (int j = 0; j < state.clusterCount; j++) {
                    currDist = 0.0d;

                    if (m == 2)
                        thisM = state.fuzzyCluster[i][j] * state.fuzzyCluster[i][j];
                    else
                        thisM = Math.pow(state.fuzzyCluster[i][j], m);

                    currDist += state.clusterSquaredDist[i][j] *
                            thisM;
                    if (state.fuzzyCluster[i][j] > 0.0f) {
                        dist[j] += currDist;
                        membership[j] += thisM;
                    }
                    totalDist += currDist;
                    if (state.fuzzyCluster[i][j] > 0.5f)
                        nbSharp[j]++;
                }
            }

            state.sumDist = totalDist;
            // now compute distance between clusters
            double sumInter = 0.0d;
            for (int i = 0; i < state.clusterCount - 1; i++) {
                for (int j = i + 1; j < state.clusterCount; j++) {
                    currDist =
                            distance.squaredDistance(
                                    state.kMeans[i],
                                    state.kMeans[j]);

                    sumInter +=
                            (1.0 / (currDist /
                                    ((dist[i] / (membership[i])) +
                                            (dist[j] / (membership[j])))));
                    lastDist[i] += currDist;
                    lastDist[j] += currDist;
                }
            }

            double val = 0;

            int nbIntra = 0;
            for (int i = 0; i < state.clusterCount; i++) {
                // too few data
                if (nbSharp[i] < 3)
                    nbIntra++;
                else
                if (lastDist[i] == 0.0)
                    if (state.clusterCount == 1) {
                    } else    // cluster too far
                        nbIntra++;
            }

            // Example: totalDist 20, dataCount 10, two clusters with sumInter 0.5 and no penalty
            // give 2 * (0.5 / 2) = 0.5.
            val = totalDist / state.dataCount;
            // One cluster has no pair of centres, so the factor is 0.
            val *= (sumInter / Math.max(1, state.clusterCount * (state.clusterCount - 1)));
            val += ((((nbIntra) * Double.MAX_VALUE)) / state.clusterCount);

            if (Double.isInfinite(val))
                val = Double.MAX_VALUE;
            state.validity = val;
            logger.log(Level.FINER, (state.clusterCount + "     " + val + "\n\n"));
            return val;
        }
    };
    /**
     * distance between objects in the data set
     */
    protected Distance distance;
    /**
     * fuzzy parameter m
     */
    protected double fuzzifier;
    /**
     * function for computing fuzzy validity
     */
    protected FuzzyValidity validity;
    /**
     * function for computing fuzzy objective
     */
    protected FuzzyObjective objective;
    /**
     * function for initialization
     */
    protected Initialization initialize;
    /**
     * function for copying objects
     */
    protected Function copyObject;
    /**
     * function for computing fuzzy means
     */
    protected FuzzyAverage meansFunction;

    /**
     * Creates a new instance.
     *
     * @param distance    distance between objects
     * @param fuzzifier   fuzzy parameter m
     * @param objective   function for computing objective
     * @param validity    function for computing validity
     * @param initialize  function for computing initialization
     * @param copyObject  function for copying objects
     * @param meansFunction  function for computing fuzzy means
     */
    public AbstractFuzzyKMeans(
            Distance distance,
            double fuzzifier,
            FuzzyObjective objective,
            FuzzyValidity validity,
            Initialization initialize,
            Function copyObject,
            FuzzyAverage meansFunction) {
        // The fuzzifier stored here is the exponent m applied to memberships by the validity
        // indices and means functions.
        this.fuzzifier = fuzzifier;
        this.distance = distance;
        this.validity = validity;
        this.objective = objective;
        this.initialize = initialize;
        this.copyObject = copyObject;
        this.meansFunction = meansFunction;
    }

    /**
     * Returns the distance function used for computing dissimilarity between
     * data objects.
     *
     * @return the distance function used for computing dissimilarity between
     * data objects.
     */
    public Distance getDistance() {
        return distance;
    }

    /**
     * Returns the fuzzy parameter m of the fuzzy c-means algorithm.
     *
     * @return the fuzzy parameter m of the fuzzy c-means algorithm
     */
    public double getFuzzifier() {
        return fuzzifier;
    }

    /**
     * Computes the mean of a cluster.
     *
     * @param data       data objects
     * @param dataCount  number of data objects
     * @param membership membership matrix of fuzzy c-means
     * @param indice     indice of the cluster
     * @param prototype  prototype of the fuzzy cluster
     * @return the mean of the given cluster indice
     */
    protected Object computeMeans(
            Object[] data,
            int dataCount,
            double[][] membership,
            int indice,
            Object prototype) {
        // Passes this algorithm to the means function so it can read the fuzzifier; prototype is
        // the current centre, which a means function may refill and return.
        return meansFunction.average(
                this,
                data, dataCount,
                membership,
                indice, prototype);
    }

    /**
     * Invokes the initialization function
     *
     * @param state current state of the algorithm
     */
    public void initialize(FuzzyKMeansState state) {
        // Runs the configured Initialization on the shared state; invokeFuzzyKMeans calls it
        // before the first membership update.
        initialize.invoke(state);
    }


    /**
     * Clusters the first dataCount objects of data into numberOfClusters fuzzy clusters and
     * returns the final state with centres, memberships, squared distances and the validity value.
     */
    public FuzzyKMeansState invokeFuzzyKMeans(
            Object[] data,
            int dataCount,
            int numberOfClusters,
            double threshold) {

        // variable declaration
        Object[] kMeans = new Object[numberOfClusters];
        // These arrays are allocated once and reach every later step through the state.
        double[][] clusterSquaredDist = new double[dataCount][numberOfClusters];
        double[] clusterCounts = new double[numberOfClusters];
        double[][] fuzzyCluster = new double[dataCount][numberOfClusters];

        FuzzyKMeansState state = new FuzzyKMeansState(
                data,
                dataCount,
                numberOfClusters);

        state.epsilon = threshold;

        state.clusterSquaredDist = clusterSquaredDist;
        state.clusterCounts = clusterCounts;
        state.fuzzyCluster = fuzzyCluster;
        // Minimum and maximum cluster count are both numberOfClusters; MYVF divides its penalty by
        // the maximum.
        state.maxClusterCount = numberOfClusters;
        state.minClusterCount = numberOfClusters;
        state.fkmc = this;
        state.kMeans = kMeans;

        //compute initial memberships
        initialize(state);

        // The first objective is measured after one membership update, giving the baseline for the
        // convergence test.
        computeMemberships(state);
        double current = computeObjective(state);
        double previous = current;
        // The loop always runs at least once and stops when one centre-plus-membership round
        // changes the objective by at most threshold. Example: objectives 10.0 then 9.95 with
        // threshold 0.1 stop after that round.
        do {
            computeClusterCenters(state);
            computeMemberships(state);
            previous = current;
            current = computeObjective(state);
        } while (Math.abs(current - previous) > threshold);

        // Validity is computed once on the converged state; most indices also overwrite
        // state.sumDist.
        computeValidity(state);

        return state;
    }

    public double[] computeMembership(
            Object[] centroids,
            int clusterCount,
            Object dataObject) {
        // Wraps one object in a one-element array and returns its single membership row.
        return computeMembership(
                centroids,
                clusterCount,
                new Object[]{dataObject})[0];
    }

    /**
     * Computes memberships of the given data against fixed centroids without changing them.
     */
    public double[][] computeMembership(
            Object[] centroids,
            int clusterCount,
            Object[] data) {
        int dataCount = data.length;
        double[][] membership = new double[dataCount][clusterCount];
        double[] clusterCounts = new double[clusterCount];
        double[][] clusterSquaredDist = new double[dataCount][clusterCount];
        FuzzyKMeansState state = new FuzzyKMeansState(data, dataCount);
        state.clusterCount = clusterCount;
        state.epsilon = -1;
        state.clusterSquaredDist = clusterSquaredDist;
        state.clusterCounts = clusterCounts;
        state.fuzzyCluster = membership;
        state.maxClusterCount = clusterCount;
        state.minClusterCount = clusterCount;
        state.fkmc = this;
        state.kMeans = centroids;

        // Only one membership update runs; this method calls no initialization, centre update or
        // objective.
        computeMemberships(state);

        return membership;
    }

    /**
     * recompute centroids for fuzzy clusters
     *
     * @param state k-means state
     */
    public void computeClusterCenters(FuzzyKMeansState state) {
        // The old centre is handed in as the prototype to refill; the means functions in
        // FuzzyAverages read only data and memberships, so with them the loop order does not
        // matter.
        for (int l = 0; l < state.clusterCount; l++) {
            state.kMeans[l] = computeMeans(
                    state.data,
                    state.dataCount,
                    state.fuzzyCluster,
                    l,
                    state.kMeans[l]);
        }
    }


    /**
     * Computes the validity for the given number of clusters.
     *
     * @param state current state of the algorithm
     * @return the validity value for the given number of clusters.
     */
    public double computeValidity(FuzzyKMeansState state) {
        // Delegates to the validity function given at construction.
        return validity.invoke(state);
    }

    public double computeObjective(FuzzyKMeansState state) {
        return objective.invoke(state);
    }

    public Function getCopyFunction() {
        return copyObject;
    }

}
