CREATE TABLE counting_state (
    id               uuid PRIMARY KEY,
    counted_through  timestamptz NOT NULL,
    baskets_counted  bigint NOT NULL,
    last_run_at      timestamptz,
    last_error       varchar(500)
);

CREATE TABLE article_counts (
    article_id    uuid PRIMARY KEY,
    baskets       bigint NOT NULL,
    last_seen_at  timestamptz NOT NULL
);

CREATE TABLE article_pairs (
    id                 uuid PRIMARY KEY,
    first_article_id   uuid NOT NULL,
    second_article_id  uuid NOT NULL,
    times_together     bigint NOT NULL,
    last_seen_at       timestamptz NOT NULL
);

CREATE TABLE counted_baskets (
    sale_id  uuid PRIMARY KEY,
    sold_on  date NOT NULL
);

CREATE TABLE basket_lines (
    sale_id     uuid NOT NULL,
    sold_on     date NOT NULL,
    article_id  uuid NOT NULL,
    quantity    numeric NOT NULL,
    UNIQUE (sale_id, article_id)
);
